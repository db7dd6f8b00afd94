/*
 * Forwards the stored calculated price, distance and duration unchanged to the overlay's
 * onPriceCalculated each time it is invoked.
 */
package accessibility.screen

import app.fare.CalculatedPrice
import ru.landador.service.OrderOverlay

/** Цель postToOverlay: передаёт в оверлей рассчитанную цену. */
class OverlayPricePoster(val calculatedPrice: CalculatedPrice, val distanceKm: Double, val durationMin: Double) : (OrderOverlay) -> Unit {
  override fun invoke(o: OrderOverlay) {
    o.onPriceCalculated(calculatedPrice, distanceKm, durationMin)
  }
}
