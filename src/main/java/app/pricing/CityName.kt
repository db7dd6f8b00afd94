package app.pricing

/**
 * A city as CityResolver finds it in text: its name, the region it bills in, other names it goes
 * by and its centre. A zero coordinate means the centre is unknown.
 */
data class CityName(
    val name: String,
    val region: String,
    val aliases: List<String>,
    val lat: Double,
    val lon: Double,
)
