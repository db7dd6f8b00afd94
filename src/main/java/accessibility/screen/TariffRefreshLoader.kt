package accessibility.screen

import android.os.SystemClock
import app.fare.FareCalculator
import app.fare.TariffRepo
import app.pricing.FileLogger
import kotlinx.coroutines.CancellationException
import ru.landador.service.YandexProAccessibilityService

/** [TariffRepo.loadTariffs] — обновление тарифов города в фоне; в конце снимается флаг [busy] и сбрасывается сессия. */
class TariffRefreshLoader(val service: YandexProAccessibilityService, val city: String) {

  suspend fun run() {
    try {
      // Errors are logged, not rethrown, a cancellation stops the caller, and the finally block runs either way.
      TariffRepo.loadTariffs(service, city, true)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      FileLogger.warning("YaProAccessibility", "Tariff refresh failed city=$city: ${e.message}")
    } finally {
      // Если текущий тариф после загрузки не совпадает с городом, город запоминается
      // вместе со временем обновления, иначе подтверждённый город сбрасывается.
      if (FareCalculator.defaultTariff != city) {
        service.confirmedCity = city
        service.lastCityRefreshTime = SystemClock.elapsedRealtime()
      } else {
        service.confirmedCity = ""
      }
      // busy is released and the session cleared even after a failed load, so a failure never
      // leaves busy set.
      service.busy.set(false)
      service.clearSession()
    }
  }
}
