package app.webview

import android.content.Context
import kotlinx.coroutines.runBlocking

/**
 * Loads the router's config from the server on its own thread. Mode 0 refreshes in the background
 * a config already applied from the cache; mode 1 loads the first config and then starts the
 * WebView warm-up, once a base URL has come.
 */
class ConfigLoadTask(private val context: Context, private val mode: Int) : Runnable {
    override fun run() {
        runBlocking { YandexWebViewRouter.loadConfigFromServer(context) }
        if (mode == 1 && YandexWebViewRouter.hasBaseUrl()) YandexWebViewRouter.startWebViewWarmup(context)
    }
}
