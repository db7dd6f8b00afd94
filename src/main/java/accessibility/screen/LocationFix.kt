/*
 * Holds one position reading with its timestamp and accuracy; toString prints every field.
 */
package accessibility.screen

data class LocationFix(
    val point: GeoPoint,
    val timeMs: Long,
    val accuracyM: Double,
) {
    override fun toString(): String =
        "Fix(point=$point, timeMs=$timeMs, accuracyM=$accuracyM)"
}
