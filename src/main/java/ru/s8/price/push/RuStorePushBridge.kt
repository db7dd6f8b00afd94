package ru.s8.price.push

import android.content.Context
import app.health.HealthEvents
import app.push.rustore.RuStoreCallbacks
import app.push.rustore.RuStoreTokenSync
import app.webview.S8Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.rustore.sdk.pushclient.RuStorePushClient

/**
 * The RuStore push bridge, loaded by PushBridgeProvider. The token the SDK answers is kept in the
 * "s8_push" preferences and registered with the backend under the signed-in account; a token the
 * backend took is remembered as registered.
 */
class RuStorePushBridge : PushBridge {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Asks the SDK for the token; RuStoreCallbacks kind 0 saves and registers it. */
    override fun fetchToken(context: Context) {
        RuStorePushClient.getToken().addOnSuccessListener(RuStoreCallbacks(0, context, this))
    }

    /**
     * Registers [token] off the main thread. A refused or failed registration is recorded as a push
     * error and tried again after [RETRY_DELAY_MS] through RuStoreTokenSync, which gives up once a
     * newer token is saved or this one is registered.
     */
    fun register(context: Context, token: String) {
        scope.launch {
            val reply = runCatching {
                S8Api.callBackend(
                    "https://api.pricing-app.example/v1/push/register",
                    S8Api.getAccessToken(context).orEmpty(),
                    JSONObject().put("token", token).put("provider", "rustore"),
                    context
                )
            }
            if (reply.getOrNull()?.optString("status") == "ok") {
                prefs(context).edit().putString("rustore_registered_token", token).apply()
            } else {
                val reason = reply.exceptionOrNull()?.javaClass?.simpleName ?: reply.getOrNull()?.optString("reason")
                HealthEvents.recordEvent(context, "push_error", "rustore_push", error = "register_$reason")
                RuStoreTokenSync(context, this@RuStorePushBridge, token, RETRY_DELAY_MS).sync()
            }
        }
    }

    companion object {
        const val RETRY_DELAY_MS = 60_000L

        private fun prefs(context: Context) = context.getSharedPreferences("s8_push", Context.MODE_PRIVATE)

        /** Keeps [token] as the current one, which RuStoreTokenSync compares against. */
        fun saveToken(context: Context, token: String) {
            prefs(context).edit().putString("rustore_token", token).apply()
        }
    }
}
