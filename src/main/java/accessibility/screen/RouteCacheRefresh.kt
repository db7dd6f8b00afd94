package accessibility.screen

import ru.landador.service.YandexProAccessibilityService

/** Waits for the cached route of an order and recalculates its price from the current GPS position. */
class RouteCacheRefresh(private val service: YandexProAccessibilityService, private val orderId: Long) {
    suspend fun refresh() {
        if (service.waitForPaidPickup(orderId, "cache")) {
            // The position is read once, after the wait succeeds, so the price uses the position
            // at that moment.
            val gpsLatitude = service.latitude; val gpsLongitude = service.longitude
            service.calculateAndShowPrice(orderId, "cache", gpsLatitude, gpsLongitude,
                gpsSource = "cache")
        }
    }
}
