/*
 * Trades an authorization code and its code verifier for an access token in one blocking POST. The
 * JSON body carries the code, the verifier and the app info, and the request also gets the shared
 * app headers. The result is the token string, or null when anything goes wrong.
 */
package app.webview

import android.content.Context
import android.util.Log
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import app.logging.ErrorLogger

/** Обменивает OAuth-код на access token. */
internal class OAuthExchange(
    private val context: Context,
    private val code: String,
    private val codeVerifier: String
) {
    /**
     * Null comes back on a non-2xx status, a status other than "ok", an empty or absent
     * access_token, or any exception, which is logged. The caller cannot tell these cases apart.
     */
    fun exchange(): String? {
        return try {
            val body = JSONObject().apply {
                put("code", code)
                put("code_verifier", codeVerifier)
                S8Api.putAppInfo(this, context)
            }.toString().toRequestBody(S8Api.JSON_MEDIA_TYPE)
            val request = S8Api.addAppHeaders(
                Request.Builder()
                    .url("https://api.backend.example/v1/oauth/exchange")
                    .post(body)
                    .header("Content-Type", "application/json"),
                context
            ).build()
            S8Api.client.newCall(request).execute().let { response ->
                if (!response.isSuccessful) {
                    Log.e("S8Api", "exchangeOAuthCode HTTP ${response.code}")
                    return null
                }
                // An empty body becomes "", which JSONObject cannot parse, so it ends in the catch
                // below.
                val json = JSONObject(response.body?.string().orEmpty())
                if (json.optString("status") != "ok") return null
                json.optString("access_token", "").takeIf { it.isNotEmpty() }
            }
        } catch (e: Exception) {
            ErrorLogger.logError("exchangeOAuthCode error: ", e.message, "S8Api")
            null
        }
    }

}
