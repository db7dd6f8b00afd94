package accessibility.screen

import ru.landador.service.OrderOverlay
import ru.landador.service.YandexProAccessibilityService

/** Цель postToOverlay: показывает строковый ресурс [stringRes] как ошибку расчёта в оверлее. */
class OverlayStringPoster(val service: YandexProAccessibilityService, val stringRes: Int) : (OrderOverlay) -> Unit {
  override fun invoke(o: OrderOverlay) {
    // The string is resolved from the service's resources when the poster runs, not when it is
    // created.
    val msg = service.getString(stringRes)
    o.onPriceError(msg)
  }
}
