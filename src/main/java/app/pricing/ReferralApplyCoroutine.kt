package app.pricing

import app.webview.S8Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.s8.price.MainActivity

/**
 * Applies a friend's code or a promo code and shows the outcome on the main screen (SwitchRunnable
 * kind 1, which also re-enables the apply button).
 */
class ReferralApplyCoroutine(
    private val activity: MainActivity,
    private val code: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val result = withContext(Dispatchers.IO) { S8Api.applyReferral(activity, code) }
        SwitchRunnable(1, activity, result).run()
    }
}
