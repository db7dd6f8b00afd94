/*
 * Immutable record of one order's parsed details: the route points, a required price modifier, the
 * tariff, pickup distance and time, paid-pickup details, extra-service flags, passenger rating and
 * locality.
 */
package app.orderhistory

/**
 * Only pointA, pointB and priceModifier have no defaults, though both points may be null. Other
 * optional fields default to null, zero, empty or false, except surgeMultiplier, which defaults to
 * 1.0.
 */
data class ParsedOrderData(
    val pointA: String?,
    val pointB: String?,
    val waypoint: String? = null,
    val priceModifier: PriceModifier,
    val bonus: Int = 0,
    val surgeMultiplier: Double = 1.0,
    val rawTexts: List<String> = emptyList(),
    val tariffClass: String? = null,
    val pickupDistanceKm: Double? = null,
    val pickupDurationMin: Int? = null,
    val screenYandexPrice: Int = 0,
    val paidPickupAmount: Int = 0,
    val paidPickupRawText: String = "",
    val paidPickupMarkerSeen: Boolean = false,
    val paidPickupSource: String = "",
    val hasChildSeat: Boolean = false,
    val hasPet: Boolean = false,
    val hasBooster: Boolean = false,
    val hasSkis: Boolean = false,
    val hasSnowboard: Boolean = false,
    val hasBicycle: Boolean = false,
    val hasCradle: Boolean = false,
    val hasStroller: Boolean = false,
    val hasLuggage: Boolean = false,
    val hasExtraPassenger: Boolean = false,
    val passengerRating: Double? = null,
    val orderLocality: String? = null,
)
