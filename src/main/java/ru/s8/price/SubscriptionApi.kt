package ru.s8.price

import app.webview.AuthManager
import app.webview.S8Api
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The subscription screen's calls to the backend, with the token S8Api last read ([AuthManager]).
 * Each runs on IO and answers [SubscriptionResult]: "no_token" without a token, "network error"
 * without a connection, else the server's reason.
 */
object SubscriptionApi {

    private const val BASE = "https://api.pricing-app.example"

    private suspend fun <T> call(path: String, body: JSONObject?, parse: (JSONObject) -> T): SubscriptionResult<T> =
        withContext(Dispatchers.IO) {
            val token = AuthManager.token ?: return@withContext SubscriptionResult.Failure("no_token")
            try {
                val json = S8Api.callBackend(BASE + path, token, body)
                if (json.optString("status") == "ok") SubscriptionResult.Success(parse(json))
                else SubscriptionResult.Failure(json.optString("reason", ""))
            } catch (e: IOException) {
                SubscriptionResult.Failure("network error")
            } catch (e: Exception) {
                SubscriptionResult.Failure("invalid_response")
            }
        }

    private fun subscription(json: JSONObject) = SubStatusData.fromJson(json.getJSONObject("subscription"))

    /** The subscription, with the price and length of [planCode] when one is named. */
    suspend fun getStatus(planCode: String): SubscriptionResult<SubStatusData> =
        call("/v1/subscription/status?plan=$planCode", null, ::subscription)

    /** The subscription as it stands, or null when it could not be had. */
    suspend fun getTrialStatus(): SubStatusData? =
        (call("/v1/subscription/status", null, ::subscription) as? SubscriptionResult.Success)?.data

    suspend fun initPayment(planCode: String): SubscriptionResult<PaymentInitData> =
        call("/v1/payments/create", JSONObject().put("plan", planCode)) { PaymentInitData(it.getString("payment_url")) }

    /**
     * Asks for the status up to [attempts] times, 2 s apart, until it is active; returns the last
     * answer.
     */
    suspend fun pollStatus(attempts: Int): SubscriptionResult<SubStatusData> {
        var result: SubscriptionResult<SubStatusData> = SubscriptionResult.Failure("")
        repeat(attempts) { i ->
            if (i > 0) delay(2000L)
            result = call("/v1/subscription/status", null, ::subscription)
            if ((result as? SubscriptionResult.Success)?.data?.isActive == true) return result
        }
        return result
    }

    suspend fun activateTrial(): SubscriptionResult<SubStatusData> =
        call("/v1/subscription/trial", JSONObject(), ::subscription)

    /** Applies a promo (or a friend's) code; the answer carries the subscription after it. */
    suspend fun applyPromo(code: String): SubscriptionResult<SubStatusData> =
        call("/v1/referral/apply", JSONObject().put("code", code), ::subscription)
}
