package accessibility.screen

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddressParserTest {

    private fun routes(vararg points: String, settlement: String, city: String) =
        AddressParser.resolveAddresses(points.toList(), settlement, city, "", false)

    @Test
    fun pointsBecomeRankedVariantsPairedIntoRoutes() {
        val routes = routes("ул. Ленина, 5", "Аэропорт Казань", settlement = "Казань", city = "Казань")
        // The best guess comes first: the bare origin takes the detected city, the airport its full label.
        assertEquals(listOf("Казань, ул. Ленина, 5", "Казань, Международный аэропорт Казань"), routes.first())
        assertEquals(6, routes.size)
        assertEquals(routes.size, routes.map { it.joinToString("|").lowercase() }.toSet().size)
        assertTrue(routes.all { it.size == 2 })
    }

    @Test
    fun foreignCityStationAndBlankPoints() {
        // A point in another city is never prefixed with the local one.
        val foreign = routes("Москва, ул. Тверская, 7", "ул. Мира, 1, Тверь", settlement = "Химки", city = "Москва")
        assertEquals("Тверь, ул. Мира, 1", foreign.first()[1])
        assertTrue(foreign.none { route -> route[1].startsWith("Москва") || route[1].startsWith("Химки") })
        // A station with no settlement of its own takes the detected one.
        val station = routes("село Ивановка, ул. Мира, 3", "железнодорожный вокзал", settlement = "Самара", city = "Самара")
        assertEquals(listOf("село Ивановка, ул. Мира, 3", "станция Самара"), station.first())
        // A blank point drops out, and one point alone makes no route.
        assertEquals(emptyList<List<String>>(), routes("ул. Ленина, 5", " ", settlement = "Казань", city = "Казань"))
    }
}
