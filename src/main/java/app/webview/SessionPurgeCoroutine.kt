package app.webview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun session_purge_coroutine(loadSession: PageLoadSession) {
    val r = YandexWebViewRouter
    withContext(Dispatchers.Main.immediate) {
        // Unlike stopping, a failed clear is rethrown here by getOrThrow.
        r.webViewHost.clearSession(loadSession.sessionId).getOrThrow()
    }
}
