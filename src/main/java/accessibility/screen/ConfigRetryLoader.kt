/*
 * Loads the config from the server once, then updates the service's retry state: the attempt
 * counter, the next retry time and the configRetryRunning flag. Load errors are logged and
 * swallowed. Cancellation is rethrown before any of that state changes. Success is judged by
 * whether a base URL exists afterwards, not by whether the load call threw.
 */
package accessibility.screen

import android.util.Log
import app.logging.ErrorLogger
import app.pricing.FileLogger
import app.webview.YandexWebViewRouter
import kotlinx.coroutines.CancellationException
import ru.landador.service.YandexProAccessibilityService

/** [YandexWebViewRouter.loadConfigFromServer] — повторная загрузка конфига; при неудаче планирует следующую попытку. */
class ConfigRetryLoader(val service: YandexProAccessibilityService) {

  suspend fun run() {
    try {
      YandexWebViewRouter.loadConfigFromServer(service)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      ErrorLogger.log("Config retry load failed: ", e.message, "YaProAccessibility")
    }
    // configRetryRunning is cleared on every outcome, success included.
    service.configRetryRunning = false
    if (YandexWebViewRouter.hasBaseUrl()) {
      service.attempts = 0
      service.nextRetryTime = 0L
      return
    }
    // Example: the first four failures each schedule the next try 30 s ahead, and the fifth sets
    // attempts to 5, so from then on the wait is 120 s.
    service.attempts++
    // Длинная пауза только после 5 неудачных попыток.
    val delayMs = if (service.attempts >= 5) 120_000L else 30_000L
    service.nextRetryTime = System.currentTimeMillis() + delayMs
    if (service.attempts >= 5) {
      val nextInSec = delayMs / 1000
      FileLogger.warning("YaProAccessibility", "config_refresh_unavailable retries=${service.attempts} next=${nextInSec}s")
      Log.e("YaProAccessibility", "Config refresh failed after ${service.attempts} retries; next in ${nextInSec}s")
    } else {
      Log.w("YaProAccessibility", "Config not loaded, retry #${service.attempts} in ${delayMs / 1000}s")
    }
  }
}
