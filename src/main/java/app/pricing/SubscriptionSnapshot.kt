package app.pricing

/** The last subscription status the backend confirmed for this device, as CityContextStore keeps it. */
data class SubscriptionSnapshot(
    val status: String,
    val deviceId: String,
    val expiresAtSeconds: Long,
    val confirmedAtMs: Long,
)
