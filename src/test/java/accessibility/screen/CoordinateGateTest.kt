/*
 * Checks the two CoordinateGate predicates. Active mode needs all four inputs to hold: the first
 * flag true, a mode string that isRequiredMode accepts, a ready WebView and premium access. The
 * mode string is judged without regard to letter case.
 */
package accessibility.screen

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CoordinateGateTest {

    @Test
    fun activeOnlyWhenAllFourHold() {
        assertTrue(CoordinateGate.isActiveMode(true, "required", webViewReady = true, premiumAccess = true))
        // Each false case turns off one condition while the other three hold, which shows that
        // every condition is needed on its own.
        assertFalse(CoordinateGate.isActiveMode(true, "OFF", webViewReady = true, premiumAccess = true))
        assertFalse(CoordinateGate.isActiveMode(true, "required", webViewReady = true, premiumAccess = false))
        assertFalse(CoordinateGate.isActiveMode(true, "required", webViewReady = false, premiumAccess = true))
        assertFalse(CoordinateGate.isActiveMode(false, "required", webViewReady = true, premiumAccess = true))
    }

    @Test
    fun requiredModeIgnoresCase() {
        assertTrue(CoordinateGate.isRequiredMode("Coordinates_Required"))
        assertFalse(CoordinateGate.isRequiredMode("optional"))
    }
}
