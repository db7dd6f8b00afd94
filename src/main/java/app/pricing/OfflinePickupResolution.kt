/*
 * Groups tuning values for pickup resolution; enabled defaults to false, and the other fields have
 * fixed defaults.
 */
package app.pricing

/**
 * Distances are in km or m and times in sec or ms, as the names say; copy() overrides single
 * values, e.g. maxPickupKm from 120.0.
 */
data class OfflinePickupResolution(
    val enabled: Boolean = false,
    val minPickupKm: Double = 0.0,
    val maxPickupKm: Double = 120.0,
    val maxGpsAgeSec: Long = 120L,
    val maxGpsAccuracyM: Double = 200.0,
    val maxCandidates: Int = 4,
    val pickupRadiusMultiplier: Double = 1.5,
    val pickupRadiusAccuracyMultiplier: Double = 1.0,
    val pickupRadiusMinKm: Double = 0.3,
    val roadRouteTimeoutMs: Long = 2000L,
    val totalTimeoutMs: Long = 5000L,
    val baseToleranceKm: Double = 1.2,
    val pickupToleranceRatio: Double = 0.25,
    val minWinnerGapKm: Double = 0.8,
    val winnerGapRatio: Double = 0.15,
    val houseEndpointRadiusKm: Double = 0.75,
    val streetEndpointRadiusKm: Double = 1.5
)
