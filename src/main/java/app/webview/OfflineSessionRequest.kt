/*
 * Asks the server for an offline Y3 session bound to the device's public key. A stored access
 * token is needed first; without one, null is returned before any network call. The device id, the
 * PEM key and the app info go in a JSON POST with OAuth authorization and the app headers. A 2xx
 * reply whose status is "ok" is unpacked into an OfflineY3SessionEnvelope.
 */
package app.webview

import android.content.Context
import android.util.Log
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import app.logging.ErrorLogger

/** Запрашивает у сервера офлайн-сессию Y3 для публичного ключа устройства. */
internal class OfflineSessionRequest(
    private val context: Context,
    private val publicKeyPem: String
) {
    /**
     * Null is returned for a missing token, a non-2xx status, a status other than "ok" or any
     * exception. Each of these is logged except the missing token.
     */
    fun request(): OfflineY3SessionEnvelope? {
        val token = S8Api.getAccessToken(context) ?: return null
        val deviceId = S8Api.getDeviceId(context)
        return try {
            val body = JSONObject().apply {
                put("device_id", deviceId)
                put("public_key_pem", publicKeyPem)
                S8Api.putAppInfo(this, context)
            }.toString().toRequestBody(S8Api.JSON_MEDIA_TYPE)
            val request = S8Api.addAppHeaders(
                Request.Builder()
                    .url("https://api.backend.example/v1/offline/y3-session")
                    .post(body)
                    .header("Content-Type", "application/json")
                    .header("Authorization", "OAuth $token"),
                context
            ).build()
            S8Api.client.newCall(request).execute().let { response ->
                if (!response.isSuccessful) {
                    Log.w("S8Api", "offline Y3 session HTTP ${response.code}")
                    return null
                }
                val json = JSONObject(response.body?.string().orEmpty())
                if (json.optString("status") != "ok") {
                    // The server's reason is logged, or "unknown" when the reply has none.
                    Log.w("S8Api", "offline Y3 session failed: ${json.optString("reason", "unknown")}")
                    return null
                }
                // Fields missing from the reply become "" or 0 rather than failing, so a caller
                // must check sessionId and expiresAt itself.
                OfflineY3SessionEnvelope(
                    sessionId = json.optString("session_id", ""),
                    expiresAt = json.optLong("expires_at", 0L),
                    encryptedKey = json.optString("encrypted_key", ""),
                    iv = json.optString("iv", ""),
                    tag = json.optString("tag", ""),
                    encryptedPayload = json.optString("encrypted_payload", "")
                )
            }
        } catch (e: Exception) {
            ErrorLogger.logError("offline Y3 session error: ", e.message, "S8Api")
            null
        }
    }
}
