package app.address

/**
 * Candidate reduced to its two ids, a straight-line distance and the exact-house flag.
 */
internal data class MeasuredCandidate(
    val id: String,
    val logicalId: String,
    val straightDistanceKm: Double,
    val exactHouse: Boolean,
) {
    /**
     * Prints under the name Candidate, the same name that AddressCandidate's toString uses.
     */
    override fun toString(): String =
        "Candidate(id=$id, logicalId=$logicalId, straightDistanceKm=$straightDistanceKm, exactHouse=$exactHouse)"
}
