package app.pricing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CityResolverTest {

    @Test
    fun severalCitiesInOrderTextAreChosenByPosition() {
        val text = "Поездка Казань — Самара"
        assertEquals(listOf("Казань", "Самара"), CityResolver.findMatches(text).map { it.city.name })
        // The driver stands in Samara: the nearer city wins.
        assertEquals("Самара", CityResolver.resolveCityName(text, 53.2, 50.1, ""))
        // Without a position the detected city's centre is used, and without either the first match.
        assertEquals("Самара", CityResolver.resolveCityName(text, 0.0, 0.0, "Самара"))
        assertEquals("Казань", CityResolver.resolveCityName(text, 0.0, 0.0, ""))
    }

    @Test
    fun namesMatchWholeWordsAndNamesAlone() {
        assertNull(CityResolver.findCityName("Новоказань, 5"))
        assertEquals("Казань", CityResolver.findCityName("ул. Баумана, 5, Казань"))
        // byName takes a whole part, its type word dropped, and knows no regions.
        assertEquals("Казань", CityResolver.byName("г. Казань"))
        assertNull(CityResolver.byName("Московская область"))
        assertNull(CityResolver.byName("ул. Баумана, Казань"))
    }
}
