package app.webview

import android.content.Context
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import app.logging.ErrorLogger

/** Общий S8-контракт доступа к API: заголовки и обработка device-proof ошибок. */
object DeviceAuth {

    private val provisionLock = ReentrantLock()
    private val logoutInProgress = AtomicBoolean(false)

    private val authStateListeners by lazy { mutableSetOf<(Boolean) -> Unit>() }
    private val secureRandom = SecureRandom()
    val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    private val pendingProofSessions by lazy { mutableSetOf<String>() }
    const val DEFAULT_STATE = 0

    fun checkCredentials(
        context: Context,
        oauthToken: String,
        deviceId: String,
        request: Request?,
        target: ApiTarget
    ) {
        // A plane that already holds a proof session needs nothing; otherwise one is asked for once,
        // under the lock, so parallel calls do not provision twice.
        if (SessionStore.proofSession(target) != null) return
        provisionLock.withLock {
            if (SessionStore.proofSession(target) != null) return
            try {
                val body = JSONObject().put("device_id", deviceId).put("plane", target.name.lowercase())
                    .toString().toRequestBody(JSON_MEDIA_TYPE)
                val provision = Request.Builder()
                    .url("https://api.backend.example/v1/device/proof-session")
                    .post(body)
                    .header("Authorization", "OAuth $oauthToken")
                    .build()
                S8Api.client.newCall(provision).execute().use { response ->
                    val json = JSONObject(response.body?.string().orEmpty())
                    if (response.isSuccessful && json.optString("status") == "ok") {
                        SessionStore.putProofSession(target, json.getString("proof_session"))
                    }
                }
            } catch (e: Exception) {
                ErrorLogger.logError("device proof provision error: ", e.message, "DeviceAuth")
            }
        }
    }

    fun handleUnauthorized(
        context: Context,
        request: Request,
        code: Int,
        reason: String?
    ) {
        // Only a 401 whose reason starts with "device_proof" goes further. Any other code, a null
        // reason or any other 401 returns at once.
        if (code != 401 || reason == null || !reason.startsWith("device_proof")) return
        // The refused session is dropped, so the next checkCredentials provisions a new one.
        request.header("X-S8-Proof-Session")?.let { SessionStore.dropProofSession(it) }
    }
}
