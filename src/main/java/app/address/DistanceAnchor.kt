package app.address

/**
 * Immutable position fix that carries its age, its accuracy and a source label.
 */
data class DistanceAnchor(
    val lat: Double,
    val lon: Double,
    val ageMs: Long,
    val accuracyM: Float,
    val source: String,
)
