package accessibility.screen

import app.webview.YandexWebViewRouter
import ru.landador.service.YandexProAccessibilityService

/** [YandexWebViewRouter.prepareForRoute] с флагом false; возвращает его результат. */
class ConfigLoader(val service: YandexProAccessibilityService) {

  suspend fun run(): Boolean {
    // The router's result is returned as is, and exceptions are not caught here.
    return YandexWebViewRouter.prepareForRoute(service, false)
  }
}
