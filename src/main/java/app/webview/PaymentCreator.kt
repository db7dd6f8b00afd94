package app.webview

import android.content.Context
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import ru.s8.price.SubscriptionApi
import ru.s8.price.SubscriptionResult

/**
 * Creates a payment for the plan and returns its page. The token is read from [context] first, so
 * SubscriptionApi sends the current one.
 */
class PaymentCreator(
    private val context: Context,
    private val planCode: String?,
    private val completion: Continuation<*>?,
) : suspend (CoroutineScope) -> PaymentUrlResult? {
    override suspend fun invoke(scope: CoroutineScope): PaymentUrlResult? {
        if (S8Api.getAccessToken(context) == null) return null
        return when (val result = SubscriptionApi.initPayment(planCode.orEmpty())) {
            is SubscriptionResult.Success -> PaymentUrlResult(result.data.paymentUrl, null)
            is SubscriptionResult.Failure -> PaymentUrlResult("", result.reason)
        }
    }
}
