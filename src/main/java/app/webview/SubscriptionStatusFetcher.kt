package app.webview

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import ru.s8.price.SubStatusData

/**
 * Fetches the account's subscription status and keeps it in "s8_subscription_access" (status,
 * device id, expiry in seconds, confirmation time) for the access checks of CityContextStore.
 * Null without a token, on a refusal or on any failure.
 */
class SubscriptionStatusFetcher(private val context: Context) : suspend (CoroutineScope) -> SubStatusData? {
    override suspend fun invoke(scope: CoroutineScope): SubStatusData? {
        val token = S8Api.getAccessToken(context) ?: return null
        return try {
            val json = S8Api.callBackend("https://api.pricing-app.example/v1/subscription/status", token, null, context)
            if (json.optString("status") != "ok") return null
            val data = SubStatusData.fromJson(json.getJSONObject("subscription"))
            context.getSharedPreferences("s8_subscription_access", Context.MODE_PRIVATE).edit()
                .putString("status", data.status)
                .putString("device_id", S8Api.getDeviceId(context))
                .putLong("expires_at", data.expiresAt)
                .putLong("confirmed_at", System.currentTimeMillis())
                .apply()
            data
        } catch (e: Exception) {
            null
        }
    }
}
