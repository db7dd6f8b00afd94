/*
 * Pure checks for the mandatory coordinate mode, comparing mode strings lowercased under
 * Locale.ROOT.
 */
package accessibility.screen

import java.util.Locale

/** Pure policy for the mandatory Yandex coordinate mode. */
object CoordinateGate {
    val requiredModes = setOf("required", "coordinate_required", "coordinates_required")

    /**
     * Needs all three flags true and any mode other than "off" in any letter case, so "OFF" also
     * disables it.
     */
    fun isActiveMode(
        mandatoryMode: Boolean,
        configuredMode: String,
        webViewReady: Boolean,
        premiumAccess: Boolean,
    ): Boolean = mandatoryMode && premiumAccess && webViewReady &&
        configuredMode.lowercase(Locale.ROOT) != "off"

    fun isRequiredMode(mode: String): Boolean =
        mode.lowercase(Locale.ROOT) in requiredModes
}
