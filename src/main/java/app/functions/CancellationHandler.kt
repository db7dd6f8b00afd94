package app.functions

import app.webview.PageLoadSession
import app.webview.YandexWebViewRouter

/**
 * Runs when a coroutine the [kind] names is cancelled. Kind 1: the caller of a web-router route
 * session went away, so the session is ended; there is no one left to resume.
 */
class CancellationHandler(private val target: Any, private val kind: Int) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        when (kind) {
            1 -> YandexWebViewRouter.finishRequest(target as PageLoadSession, null, "cancelled", done = true, resumeCaller = false)
        }
    }
}
