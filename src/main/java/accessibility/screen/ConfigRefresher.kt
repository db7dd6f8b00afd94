/*
 * Asks YandexWebViewRouter to load the config from the server for this service, letting any
 * exception propagate.
 */
package accessibility.screen

import app.webview.YandexWebViewRouter
import ru.landador.service.YandexProAccessibilityService

/** [YandexWebViewRouter.loadConfigFromServer] — загрузка конфига с сервера. */
class ConfigRefresher(val service: YandexProAccessibilityService) {

  suspend fun run() {
    YandexWebViewRouter.loadConfigFromServer(service)
  }
}
