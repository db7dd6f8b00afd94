package app.geo

/** Checks on a device location fix. */
object LocationUtils {
    /** Fixes older than this are stale: 120 s, the limit the pickup check uses too. */
    private const val MAX_AGE_NANOS = 120_000_000_000L

    /** Fixes less accurate than this, in metres, are not used; the pickup check's limit too. */
    private const val MAX_ACCURACY_M = 200.0f

    /**
     * A fix is usable when its coordinates are real (finite, in range, not exactly 0, 0), it is no
     * older than 120 s and not from the future, and its accuracy is known and within 200 m.
     */
    @JvmStatic
    fun isUsableFix(latitude: Double, longitude: Double, ageNanos: Long, accuracy: Float): Boolean =
        latitude in -90.0..90.0 && longitude in -180.0..180.0 && !(latitude == 0.0 && longitude == 0.0) &&
            ageNanos in 0..MAX_AGE_NANOS && accuracy >= 0f && accuracy <= MAX_ACCURACY_M
}
