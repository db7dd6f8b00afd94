package app.webview

import android.content.Context
import app.pricing.FileLogger
import kotlinx.coroutines.runBlocking

/** Fetches and applies the router's config on its own thread, then lets the next refresh start. */
class ConfigRefreshTask(private val context: Context, private val force: Boolean) : Runnable {
    override fun run() {
        try {
            FileLogger.debug("YandexWebViewRoute", "config_refresh force=$force")
            runBlocking { YandexWebViewRouter.loadConfigFromServer(context) }
        } finally {
            YandexWebViewRouter.fetchInProgress.set(false)
        }
    }
}
