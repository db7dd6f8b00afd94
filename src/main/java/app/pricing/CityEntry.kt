/*
 * Holds one city's identity, country, currency, center coordinates and kilometer radius; it is
 * shown in the picker unless told otherwise.
 */
package app.pricing

data class CityEntry(
    val name: String,
    val slug: String,
    val country: String,
    val countryCode: String,
    val currencySymbol: String,
    val currencyCode: String,
    val lat: Double,
    val lon: Double,
    val radiusKm: Double,
    val showInPicker: Boolean = true,
    val tariffReferral: String? = null,
)
