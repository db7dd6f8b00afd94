/*
 * Immutable tuning values with defaults, so callers can use copy() to override single fields.
 */
package app.address

internal data class Config(
    val radiusMultiplier: Double = 1.5,
    val accuracyMultiplier: Double = 1.0,
    val minimumRadiusKm: Double = 0.3,
    val baseToleranceKm: Double = 1.2,
    val pickupToleranceRatio: Double = 0.25,
    val minWinnerGapKm: Double = 0.8,
    val winnerGapRatio: Double = 0.15,
)
