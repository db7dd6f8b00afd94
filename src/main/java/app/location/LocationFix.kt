package app.location

/**
 * One device fix as the home map keeps it: coordinates, the elapsed-realtime time of the fix in
 * nanoseconds, and its accuracy in metres (Float.MAX_VALUE when unknown).
 */
data class LocationFix(
  val latitude: Double,
  val longitude: Double,
  val timeNanos: Long,
  val accuracy: Float,
)
