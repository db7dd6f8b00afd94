package app.webview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun stop_session_coroutine(loadSession: PageLoadSession) {
    val host = YandexWebViewRouter.webViewHost
    val sessionId: Long? = loadSession.sessionId
    withContext(Dispatchers.Main.immediate) {
        // Errors thrown or returned by clearSession are ignored here.
        runCatching { host.clearSession(sessionId) }
    }
}
