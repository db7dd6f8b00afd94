package app.pricing

/**
 * One possible city match: the city, the text it matched and where that match starts.
 */
data class CityCandidate(
    val city: CityName,
    val matchedBy: String,
    val matchStart: Int,
)
