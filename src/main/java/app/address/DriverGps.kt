package app.address

/**
 * The driver's last GPS fix when an order is read: where, how old in seconds and how accurate in
 * metres.
 */
data class DriverGps(
    val lat: Double,
    val lon: Double,
    val ageSec: Long,
    val accuracyM: Double,
)
