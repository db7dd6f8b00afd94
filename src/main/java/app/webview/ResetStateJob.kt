package app.webview

import kotlinx.coroutines.CoroutineScope

/** Destroys the router's WebView, so the next route load starts on a new one. Runs on the main thread. */
class ResetStateJob(private val host: WebViewHost) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        host.destroy()
    }
}
