/*
 * Pairs a CityEntry with a distance and an inside margin, both in kilometers.
 */
package app.pricing

data class LocationMatch(
    val entry: CityEntry,
    val distanceKm: Double,
    val insideMarginKm: Double,
)
