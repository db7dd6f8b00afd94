package accessibility.screen

import app.fare.CalculatedPrice
import ru.landador.service.OrderOverlay

/** Цель postToOverlay: передаёт в оверлей рассчитанную цену. */
class OverlayPlacemarkPoster(val calculatedPrice: CalculatedPrice, val price: Double, val timeMs: Double) : (OrderOverlay) -> Unit {
  override fun invoke(o: OrderOverlay) {
    // All three constructor values are forwarded unchanged, in the same order.
    o.onPriceCalculated(calculatedPrice, price, timeMs)
  }
}
