package accessibility.screen

import app.pricing.FileLogger
import app.webview.YandexWebViewRouter
import kotlinx.coroutines.CancellationException
import ru.landador.service.YandexProAccessibilityService

/** WebView recovery run after a Y2 failure. */
class PostFailureSelfHeal(
    private val service: YandexProAccessibilityService,
    private val source: String,
) {
    suspend fun run() {
        try {
            val ok = YandexWebViewRouter.hardRecover(service, "post_failure_self_heal")
            if (ok) {
                // Route preparation runs only after a successful recovery, and it keeps existing
                // state instead of forcing a fresh one.
                YandexWebViewRouter.prepareForRoute(service, ensureRuntime = false)
            }
            // The source is cut to 80 characters to keep the log line bounded.
            FileLogger.warning("YaProAccessibility", "y2_self_heal_finished ok=$ok reason=${source.take(80)}")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Other exceptions are logged by class name only and are not rethrown.
            FileLogger.warning("YaProAccessibility", "y2_self_heal_failed:${e.javaClass.simpleName}")
        }
    }
}
