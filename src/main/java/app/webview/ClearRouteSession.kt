package app.webview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearRouteSession(loadSession: PageLoadSession) {
    val host = YandexWebViewRouter.webViewHost
    withContext(Dispatchers.Main.immediate) {
        // Errors thrown or returned by clearSession are ignored here.
        runCatching { host.clearSession(loadSession.sessionId) }
    }
}
