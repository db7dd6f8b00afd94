package app.address

/** Resolved pickup point. */
data class ResolvedOrigin(
    val qualifiedAddress: String,
    val settlement: String,
    val tariffCity: String,
    val latitude: Double,
    val longitude: Double,
    /** Endpoint tolerance in km. */
    val endpointToleranceKm: Double,
    /** Distance to the pickup candidate in km, or null. */
    val pickupCandidateDistanceKm: Double?,
    val candidateCount: Int,
    val reason: String,
    val packId: String,
)
