/*
 * Immutable record of one candidate address match, with its coordinates and whether the house
 * matched exactly.
 */
package app.address

data class AddressCandidate(
    val settlement: String,
    val tariffCity: String,
    val street: String,
    val house: String,
    val latitude: Double,
    val longitude: Double,
    val exactHouse: Boolean,
    internal val id: String,
    internal val logicalId: String,
) {
    /**
     * Prints under the name Candidate, not the class name, and still shows both internal ids.
     */
    override fun toString(): String =
        "Candidate(settlement=$settlement, tariffCity=$tariffCity, street=$street, house=$house, " +
            "latitude=$latitude, longitude=$longitude, exactHouse=$exactHouse, id=$id, logicalId=$logicalId)"
}
