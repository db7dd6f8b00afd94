package app.address

/**
 * The winner is nullable, so a decision can give a reason without naming a winner.
 */
internal data class Decision(
    val winner: MeasuredCandidate?,
    val reason: String,
    val allowedRadiusKm: Double,
    val plausibleCount: Int,
)
