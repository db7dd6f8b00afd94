package app.webview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the reset job on the main thread, then clears the warm-up flag. */
suspend fun resetState()  {
    val host = YandexWebViewRouter.webViewHost
    withContext(Dispatchers.Main.immediate, ResetStateJob(host))
    // Reached only after the reset job returns; if it throws, the flag stays set.
    YandexWebViewRouter.warmupReady.set(false)
}
