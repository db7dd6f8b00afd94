/*
 * Feeds pricing policy JSON through the router's static config and reads it back with RideUtils.
 * loadPolicy parses each section separately and fills in defaults for whatever is missing.
 * findZoneSurcharge picks the largest live surcharge rule that fits the tariff, city, points and
 * distance. The config is cleared after each test because it is shared.
 */
package app.pricing2

import app.webview.ConfigResult
import app.webview.YandexWebViewRouter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The server's pricing policy as the config carries it, and the zone surcharges it sets. */
@RunWith(RobolectricTestRunner::class)
class PricingPolicyTest {

    private fun policy(json: String) {
        YandexWebViewRouter.config = ConfigResult("1", "", "", "", "", "", "", "", "", "", "", pricingPolicy = json)
    }

    @After
    fun clear() { YandexWebViewRouter.config = null }

    @Test
    fun sectionsFallBackAloneAndBrokenJsonGivesTheDefaults() {
        // The policy gives only origin markers, so the destination markers keep their default.
        policy("""{"version":"v7","address_markers":{"origin":["Подача"]},"quality_thresholds":{"green_km":50,"red_km":0}}""")
        val parsed = RideUtils.loadPolicy()
        assertEquals("v7", parsed.version)
        assertEquals(listOf("Подача"), parsed.originMarkers)
        assertEquals(listOf("Куда"), parsed.destinationMarkers)
        // Values are clamped into their range; absent ones keep their default.
        assertEquals(listOf(50.0, 1.0, 900.0), with(parsed.quality) { listOf(greenKm, redKm, greenHour) })
        // Truncated JSON drops every section, and the whole policy falls back to the version named
        // defaults.
        policy("{\"version\":")
        assertEquals("defaults", RideUtils.loadPolicy().version)
    }

    @Test
    fun theLargestLiveRuleThatFitsTariffCityPointsAndDistanceIsCharged() {
        policy("""{"zone_surcharges":[
            {"id":"airport","enabled":true,"mode":"live","tariffs":["Эконом"],"to":["аэропорт"],"fixed_amount":150,"max_distance_km":60},
            {"id":"shadow","enabled":true,"to":["аэропорт"],"fixed_amount":900},
            {"id":"off","mode":"live","fixed_amount":900},
            {"id":"far","enabled":true,"mode":"live","min_distance_km":40,"per_km":10},
            {"id":"kazan","enabled":true,"mode":"live","cities":["Казань"],"fixed_amount":200}]}""")
        // The origin is always the same street; city serves as both settlement and tariff city.
        fun zone(to: String, city: String, tariff: String?, km: Double) =
            RideUtils.findZoneSurcharge("ул. Ленина, 5", to, city, city, tariff, km)?.let { it.ruleId to it.amount }
        // airport applies: the tariff Эконом matches эконом despite case, the destination contains
        // аэропорт, and 30 km is within its 60 km limit. shadow is not live and off is not
        // enabled, so neither charges 900.
        assertEquals("airport" to 150.0, zone("Аэропорт Пулково", "Санкт-Петербург", "эконом", 30.0))
        // In Казань both airport (150) and kazan (200) fit, and the larger amount is charged.
        assertEquals("kazan" to 200.0, zone("Аэропорт", "Казань", "эконом", 30.0))
        // At 70 km airport is past its 60 km limit, and far charges 70 × 10 = 700, which beats
        // kazan's 200.
        assertEquals("far" to 700.0, zone("Аэропорт", "Казань", "эконом", 70.0))
        // комфорт is not among airport's tariffs, far needs 40 km, and kazan needs Казань, so no
        // rule fits.
        assertNull(zone("Аэропорт", "Санкт-Петербург", "комфорт", 30.0))
        assertNull(zone("ул. Садовая, 2", "Санкт-Петербург", null, 30.0))
    }
}
