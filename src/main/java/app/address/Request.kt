package app.address

/**
 * Input for the pickup-distance resolver.
 *
 * @param originAddress raw origin text.
 * @param confirmedSettlement confirmed settlement of the origin.
 * @param confirmedTariffCity confirmed tariff city.
 * @param pickupKm pickup distance in km.
 * @param driverGps driver position, or null.
 * @param pickupAnchor optional pickup anchor, null by default.
 */
data class Request(
    val originAddress: String,
    val confirmedSettlement: String,
    val confirmedTariffCity: String,
    val pickupKm: Double,
    val driverGps: DriverGps?,
    val pickupAnchor: DistanceAnchor? = null,
)
