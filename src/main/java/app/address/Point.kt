package app.address

/**
 * Immutable coordinate pair with a house label and an exact-house flag.
 */
internal data class Point(
    val lat: Double,
    val lon: Double,
    val house: String,
    val exactHouse: Boolean,
)
