package app.webview

import android.content.Context
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request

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
    }

    fun handleUnauthorized(
        context: Context,
        request: Request,
        code: Int,
        responseBody: String?
    ) {
        // Only a 401 whose body starts with "device_proof" goes further. Any other code, a null
        // body or any other 401 returns at once.
        if (code != 401 || responseBody == null || !responseBody.startsWith("device_proof")) return
        request.header("X-S8-Proof-Session")
    }
}
