package app.webview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun purgeRouteSession(loadSession: PageLoadSession) {
    withContext(Dispatchers.Main.immediate) {
        // Unlike clearRouteSession, a failed clear is rethrown here by getOrThrow.
        YandexWebViewRouter.webViewHost.clearSession(loadSession.sessionId).getOrThrow()
    }
}
