/*
 * Immutable surcharge rule: matching cities, origins, destinations, tariffs and a distance range,
 * plus fixed and per-kilometre amounts.
 */
package app.pricing

data class ZoneSurchargeRule(
    val id: String,
    val cities: List<String>,
    val from: List<String>,
    val to: List<String>,
    val tariffs: List<String>,
    val minDistanceKm: Double,
    val maxDistanceKm: Double,
    val fixedAmount: Double,
    val perKm: Double,
    val enabled: Boolean,
    val mode: String,
    val note: String,
)
