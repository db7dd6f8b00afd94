package accessibility.screen

import app.orderhistory.ParsedOrderData
import ru.landador.service.OrderOverlay
import ru.landador.service.YandexProAccessibilityService

/** Цели postToOverlay для найденного заказа: kind 0 берёт данные только из оффера, иначе в приоритете ожидающая проверка [YandexProAccessibilityService.pendingCheck] и последнее состояние сервиса. */
class OverlayOfferPoster(val offer: ParsedOrderData, val label: String, val service: YandexProAccessibilityService, val kind: Int) : (OrderOverlay) -> Unit {
  override fun invoke(o: OrderOverlay) {
    when (kind) {
      0 -> {
        // Kind 0 uses only the offer. Missing points, tariff and waypoint become empty strings,
        // missing pickup distance and duration become -1, and pickup info is always reported as
        // absent.
        o.onOrderDetected(
          from = offer.pointA ?: "",
          to = offer.pointB ?: "",
          markup = offer.priceModifier.toString(),
          tariff = offer.tariffClass ?: "",
          city = label,
          pickupDistance = offer.pickupDistanceKm?.toDouble() ?: -1.0,
          pickupDuration = offer.pickupDurationMin ?: -1,
          hasPickupInfo = false,
          vehicleTypes = service.collectVehicleTypes(offer),
          waypoint = offer.waypoint ?: "",
          topRated = service.passengerRatings.ratingOf(offer.pointA, offer.pointB) == 5.0,
        )
      }
      else -> {
        // Точки, город и подача берутся из ожидающей проверки, если она есть, иначе из оффера.
        val pc = YandexProAccessibilityService.pendingCheck
        // When pc exists, its points and pickup values take priority over the offer's. In both
        // branches topRated is true only for a passenger rating of exactly 5.0.
        o.onOrderDetected(
          from = pc?.pointA ?: offer.pointA ?: "",
          to = pc?.pointB ?: offer.pointB ?: "",
          markup = label,
          tariff = service.lastTariffClass ?: offer.tariffClass ?: "",
          city = pc?.city ?: service.detectedCity.let { if (it != null) it.name else service.fallbackCity },
          pickupDistance = if (pc != null) pc.pickupDistance else offer.pickupDistanceKm ?: -1.0,
          pickupDuration = if (pc != null) pc.pickupDuration else offer.pickupDurationMin ?: -1,
          hasPickupInfo = service.lastHasPickupInfo,
          vehicleTypes = service.lastVehicleTypes,
          waypoint = service.lastWaypoint,
          topRated = service.passengerRatings.ratingOf(offer.pointA, offer.pointB) == 5.0,
        )
      }
    }
  }
}
