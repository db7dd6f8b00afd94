/*
 * Calls process() on the service's messageSink, and any exception it throws reaches the caller.
 */
package accessibility.screen

import ru.landador.service.YandexProAccessibilityService

/** Запускает обработку у [YandexProAccessibilityService.messageSink]. */
class ServiceStartupTask(val service: YandexProAccessibilityService) {

  suspend fun run() {
    service.messageSink.process()
  }
}
