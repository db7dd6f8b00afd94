package app.pricing

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CityRegistryTest {

    @After
    fun clearRemote() = CityRegistry.parseCities("[]")

    @Test
    fun nearestCentreInsideItsOwnRadiusWins() {
        assertEquals("Химки", CityRegistry.findNearest(55.8956, 37.4397)?.entry?.name)
        // Moscow's centre: Москва (30 km) is listed before the oblast (50 km) with the same centre.
        assertEquals("Москва", CityRegistry.findNearest(55.7558, 37.6173)?.entry?.name)
        // About 40 km east of the centre: outside Москва's radius, inside the oblast's.
        assertEquals("Московская область", CityRegistry.findNearest(55.7558, 38.25)?.entry?.name)
        assertNull(CityRegistry.findNearest(0.0, 0.0))
        assertNull(CityRegistry.findNearest(Double.NaN, 37.6))
    }

    @Test
    fun remoteRegistryOverridesAndAdds() {
        CityRegistry.parseCities(
            """[{"name":"Казань","currency_symbol":"K"},
                {"name":"Новоград","slug":"novograd","country_code":"xx","currency_symbol":"N","currency_code":"NNN","lat":10.0,"lon":10.0},
                {"name":"Безкода","slug":"bez","lat":20.0,"lon":20.0}]""",
        )
        assertEquals("K", CityRegistry.getCurrencySymbol("Казань"))
        assertEquals("Новоград", CityRegistry.findNearest(10.05, 10.0)?.entry?.name)
        assertEquals("Новоград", CityRegistry.getTariffReferral("Новоград"))
        // A new city without its codes is dropped.
        assertNull(CityRegistry.findByName("Безкода"))

        // Malformed JSON keeps what the last good parse set.
        CityRegistry.parseCities("[{")
        assertEquals("K", CityRegistry.getCurrencySymbol("Казань"))
        CityRegistry.parseCities("[]")
        assertEquals("₽", CityRegistry.getCurrencySymbol("Казань"))
    }
}
