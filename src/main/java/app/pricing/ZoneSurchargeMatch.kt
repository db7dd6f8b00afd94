package app.pricing

/**
 * Result of matching a route against the zone-surcharge rules.
 */
data class ZoneSurchargeMatch(
    val amount: Double,
    val ruleId: String,
    val note: String,
)
