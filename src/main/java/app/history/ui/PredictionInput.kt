/*
 * Holds one immutable price-prediction record: route points, tariff and city with predicted price,
 * distance and duration, on-screen values, multipliers, pickup data and route diagnostics. As a
 * data class it compares and hashes by every property, and copy derives changed records.
 */
package app.history.ui

/**
 * Callers must pass the fingerprint, route fields, predicted figures, screen bonus, both
 * multipliers and intercity flags, pickup distance and duration, extras and raw texts; other
 * properties default to zero, empty, false, "{}" for the pricing trace, -1 for GPS age and
 * accuracy, and null for passenger rating.
 */
data class PredictionInput(
    val orderFingerprint: String,
    val routeKey: String,
    val pointA: String,
    val pointB: String,
    val waypoint: String,
    val tariffClass: String,
    val city: String,
    val routeSource: String,
    val predictedPrice: Double,
    val predictedDistanceKm: Double,
    val predictedDurationMin: Double,
    val formulaPrice: Double = 0.0,
    val priceSource: String = "",
    val pricingTraceJson: String = "{}",
    val screenYandexPrice: Int = 0,
    val screenBonus: Int,
    val surgeMultiplier: Double,
    val kCurveMultiplier: Double,
    val isIntercity: Boolean,
    val billingIntercity: Boolean,
    val pickupDistanceKm: Double,
    val pickupDurationMin: Int,
    val paidPickupAmount: Int = 0,
    val paidPickupRawText: String = "",
    val extras: List<String>,
    val rawTexts: List<String>,
    val screenPickupText: String = "",
    val routeMethods: String = "",
    val routeVariantCount: Int = 0,
    val routeVariantPlan: List<List<String>> = emptyList(),
    val routeSelectedVariantIndex: Int = 0,
    val routeSelectedVariantPoints: List<String> = emptyList(),
    val routeOriginPriority: String = "",
    val routeCityContext: String = "",
    val routeError: String = "",
    val routeRejectReason: String = "",
    val routeDiagState: String = "",
    val routeConfidenceScore: Int = 0,
    val routeConfidenceLevel: String = "",
    val routeConfidenceReason: String = "",
    val anchorAUsed: Boolean = false,
    val anchorADistanceKm: Double = 0.0,
    val anchorARejectedReason: String = "",
    val driverGpsAgeSec: Int = -1,
    val driverGpsAccuracyM: Int = -1,
    val passengerRating: Double? = null
)
