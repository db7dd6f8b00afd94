package app.address

/** Result of a pickup-distance resolution attempt. */
sealed class PickupResult {
    /**
     * Resolution succeeded; the resolved pickup point is carried in origin.
     */
    data class Resolved(val origin: ResolvedOrigin) : PickupResult()
    /** Resolver not applicable. */
    data class NotApplicable(val reason: String) : PickupResult()
    /** Address cannot be resolved safely. */
    data class Blocked(val reason: String, val candidateCount: Int = 0) : PickupResult()
}
