package app.webview

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The account's payments, for the profile screen. */
object PriceApi {
    /** The payment history, newest first as the backend sends it; null without a token or on failure. */
    suspend fun fetchPaymentHistory(context: Context): List<PaymentHistoryItem>? = withContext(Dispatchers.IO) {
        val token = S8Api.getAccessToken(context) ?: return@withContext null
        try {
            val json = S8Api.callBackend("https://api.pricing-app.example/v1/payments/history", token, null, context)
            if (json.optString("status") != "ok") return@withContext null
            val payments = json.optJSONArray("payments") ?: return@withContext emptyList()
            (0 until payments.length()).map { i ->
                val p = payments.getJSONObject(i)
                PaymentHistoryItem(
                    p.optString("payment_id"),
                    p.optDouble("amount", 0.0),
                    p.optString("type"),
                    p.optString("status"),
                    p.optString("created_at")
                )
            }
        } catch (e: Exception) {
            null
        }
    }
}
