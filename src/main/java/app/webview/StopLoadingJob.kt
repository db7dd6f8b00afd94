/*
 * Stops the router's WebView host from loading, running the call on the main dispatcher and
 * suspending until it returns; the scope argument is unused.
 */
package app.webview

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Выполняет действие над WebView-хостом маршрутизатора на главном потоке.
 */
internal class StopLoadingJob : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        val host = YandexWebViewRouter.webViewHost
        withContext(Dispatchers.Main) { host.stopLoading() }
    }
}
