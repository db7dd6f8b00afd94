package app.pricing

/**
 * The last licence state the backend confirmed, as cached on the device: expiresAtSeconds is in
 * seconds, confirmedAtMs in milliseconds, and zero means never.
 */
data class SubscriptionSnapshot(
    val status: String,
    val deviceId: String,
    val expiresAtSeconds: Long,
    val confirmedAtMs: Long,
)
