package app.pricing

/**
 * Outcome of the intercity check. City and billing-area fields may be null.
 */
data class IntercityResult(
    val isIntercity: Boolean,
    val cityA: String?,
    val cityB: String?,
    val billingAreaA: String?,
    val billingAreaB: String?,
    val sameRegion: Boolean,
    val confidence: Priority,
)
