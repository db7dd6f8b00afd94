/*
 * Pins the precedence that RouteErrorClassifier.classifyError applies across a message, a trace
 * and a diagnostic state. A known rejection code in the trimmed, lowercased message comes first.
 * Next comes a message that exactly equals a fallback code, then a known lowercase code embedded
 * in the trace as name:code]. After those come keyword matches in a fixed order, with
 * route_not_found when nothing matches.
 */
package accessibility.screen

import org.junit.Assert.assertEquals
import org.junit.Test

class RouteErrorClassifierTest {

    @Test
    fun rejectionInMessageOutranksFallbackAndTrace() {
        assertEquals(
            "route_b_city_mismatch",
            RouteErrorClassifier.classifyError(" Route_B_City_Mismatch ", "x:invalid_route]", "timeout"),
        )
    }

    @Test
    fun exactFallbackCodeOutranksEmbeddedRejection() {
        assertEquals("superseded", RouteErrorClassifier.classifyError("superseded", "y:invalid_route]", ""))
        // Not exact: the trace's rejection code wins.
        assertEquals("invalid_route", RouteErrorClassifier.classifyError("Superseded", "y:invalid_route]", ""))
    }

    @Test
    fun embeddedRejectionNeedsAKnownLowercaseCode() {
        // The first trace entry holds an unknown code and is skipped, so the later known code is
        // returned.
        assertEquals(
            "route_house_number_mismatch",
            RouteErrorClassifier.classifyError("boom", "a:unknown_code] b:route_house_number_mismatch]", ""),
        )
        // Invalid_Route is not lowercase, so the trace yields no code and the default
        // route_not_found comes back.
        assertEquals("route_not_found", RouteErrorClassifier.classifyError("boom", "a:Invalid_Route]", ""))
    }

    @Test
    fun keywordsFollowTheirOrder() {
        // The message contains both the word timeout and the word stale, and stale_route_page
        // wins, so the stale check runs before the timeout one.
        assertEquals("stale_route_page", RouteErrorClassifier.classifyError("timeout on stale page", "", ""))
        assertEquals("timeout", RouteErrorClassifier.classifyError("http", "", "timeout"))
        assertEquals("network_error", RouteErrorClassifier.classifyError("SSL handshake", "", ""))
        // Network words count only in the message and the trace, not in the diagnostic state.
        assertEquals("route_not_found", RouteErrorClassifier.classifyError("boom", "", "network"))
        // pageReady=false in the diagnostic state alone is enough for webview_not_ready.
        assertEquals("webview_not_ready", RouteErrorClassifier.classifyError("boom", "", "pageReady=false"))
    }
}
