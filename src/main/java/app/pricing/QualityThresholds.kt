/*
 * Pairs green and red cutoffs; each green default exceeds its red one.
 */
package app.pricing

data class QualityThresholds(
    val greenKm: Double = 35.0,
    val redKm: Double = 25.0,
    val greenHour: Double = 900.0,
    val redHour: Double = 650.0,
)
