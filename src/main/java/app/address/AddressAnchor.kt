/*
 * Immutable record that pairs an address with its coordinates, settlement, tariff city, pack id
 * and endpoint tolerance.
 */
package app.address

data class AddressAnchor(
    val address: String,
    val latitude: Double,
    val longitude: Double,
    val settlement: String,
    val tariffCity: String,
    val packId: String,
    val endpointToleranceKm: Double,
)
