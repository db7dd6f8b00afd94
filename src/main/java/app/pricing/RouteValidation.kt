/*
 * Holds distance, duration and GPS limits as defaults, in kilometers unless a name says minutes,
 * seconds or meters.
 */
package app.pricing

/**
 * Each default minimum stays below its maximum: 0.1 to 2.0 km for geo pickup and 10 to 500 km
 * intercity.
 */
data class RouteValidation(
    val localMaxDistanceKm: Double = 120.0,
    val localMaxDurationMin: Double = 240.0,
    val intercityMinDistanceKm: Double = 10.0,
    val intercityMaxDistanceKm: Double = 500.0,
    val geoPickupMinKm: Double = 0.1,
    val geoPickupMaxKm: Double = 2.0,
    val geoAllowedBaseKm: Double = 3.0,
    val geoPickupMultiplier: Double = 4.0,
    val geoAccuracyMultiplier: Double = 2.0,
    val pickupRadiusMultiplier: Double = 2.0,
    val pickupMinimumRadiusKm: Double = 0.3,
    val pickupGpsMaxAgeSec: Long = 30,
    val pickupGpsMaxAccuracyM: Double = 100.0,
)
