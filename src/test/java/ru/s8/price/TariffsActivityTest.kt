/*
 * Tests TariffsActivity and TariffRepo against BackendStandIn's tariff pages and the Room price
 * cache. open saves a city context and builds the activity, which then loads that city's tariffs.
 * Tests wait for the rows and the loading flags to settle, then read the rendered TextViews or the
 * cached rows. The database singleton is reset after each test, so each test starts with an empty
 * cache.
 */
package ru.s8.price

import android.content.Context
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import app.fare.Tariff
import app.fare.TariffRepo
import app.orderhistory.CachedTariff
import app.pricing.CityContextStore
import app.webview.ApiTarget
import backend.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.s8.price.database.OrderDatabase

/**
 * The tariff screen: a city's tariffs fetched from the tariff-page stand-in, sorted, shown and cached.
 */
@RunWith(RobolectricTestRunner::class)
class TariffsActivityTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val server = BackendStandIn().start()

    @Before
    fun setUp() {
        ApiTarget.server = server.url
        // Bound before any activity opens OrderDatabase, so Room's multi-instance invalidation has
        // a service to connect to.
        testsupport.bindRoomInvalidationService()
    }

    @After
    fun stop() {
        server.close()
        ApiTarget.server = null
        // Closes and forgets the singleton, so tariffs cached here are not seen by the next test.
        testsupport.resetOrderDatabase()
    }

    /**
     * Allows 1000 rounds 20 ms apart, roughly 20 s of real time before the test fails.
     */
    private fun waitUntil(condition: () -> Boolean) = testsupport.waitUntil(1000, condition)

    private fun open(city: String): TariffsActivity {
        // Every city gets the same coordinates and the "ru" country; in these tests only the name
        // changes what is loaded.
        CityContextStore.saveCityContext(ctx, CityContextStore.createCityContext(city, city, 55.8, 49.1, 10f, 1L, "test", "ru"))
        return Robolectric.buildActivity(TariffsActivity::class.java).setup().get()
    }

    /**
     * Every child of the container is a TextView. Child 0 is the header; each later child is a
     * tariff, with its name on the first line and its prices after the newline.
     */
    private fun TariffsActivity.lines() =
        (0 until containerLayout.childCount).map { (containerLayout.getChildAt(it) as TextView).text.toString() }

    @Test
    fun cityTariffsAreFetchedFromThePageSortedShownAndCached() {
        val activity = open("Казань")
        // The stored list and the spinner's refresh both render; the screen settles once the last one ends.
        waitUntil { activity.lines().size == 4 && !activity.loading && activity.progressBar.visibility == View.GONE }
        assertEquals("Текущие тарифы: Казань (3)", activity.lines()[0])
        // The page's tariffs are shown in this order: Эконом, Комфорт, Бизнес.
        assertEquals(listOf("Эконом", "Комфорт", "Бизнес"), activity.lines().drop(1).map { it.substringBefore('\n') })
        assertEquals("Посадка 89 ₽ · км 11 ₽ · мин 7 ₽ · минимум 119 ₽", activity.lines()[1].substringAfter('\n'))
        // The fetched tariffs are also stored in Room under the city name.
        val cached = runBlocking { OrderDatabase.getInstance(ctx).priceDao().getTariffsForCity("Казань") }
        assertEquals(3, cached.size)
    }

    @Test
    fun cityWithoutTariffsSaysSoAndUpdateWorksAgain() {
        val activity = open("Уфа")
        // The stored list and the spinner's refresh both load; each ends with the message.
        waitUntil { activity.tvStatus.text == "Тарифы не найдены для Уфа" && !activity.loading }
        // The update button is enabled again after an empty answer, so the user can retry.
        assertEquals(true, activity.btnUpdate.isEnabled)
    }

    @Test
    fun aCityWithoutTariffsLeavesNoOtherCitysTariffsShown() {
        val activity = open("Москва")
        waitUntil { activity.lines().size == 4 && !activity.loading }
        val spinner = activity.findViewById<Spinner>(R.id.spinnerCity)
        // Finds the spinner position of "Уфа"; changing the selection triggers a load for that
        // city.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == "Уфа" })
        waitUntil { activity.tvStatus.text == "Тарифы не найдены для Уфа" && !activity.loading }
        // No rows remain, so Москва's three tariffs were removed rather than left beside the
        // message.
        assertEquals(emptyList<String>(), activity.lines())
    }

    @Test
    fun theCacheServesForADayThenThePageIsFetchedAgainUnlessItFails() = runBlocking {
        val dao = OrderDatabase.getInstance(ctx).priceDao()
        // Writes one econom row with oncePrice 50, stamped hoursAgo × 3,600,000 ms in the past,
        // for example 23 h = 82,800,000 ms.
        fun cache(city: String, hoursAgo: Int) = runBlocking {
            dao.insertAll(listOf(CachedTariff.fromTariff(city, Tariff("econom", "Эконом", 50.0, 10.0, 5.0, 2, 6.0, minPrice = 100.0),
                System.currentTimeMillis() - hoursAgo * 3_600_000L)))
        }
        cache("Казань", 23)
        // A 23-hour-old row is still served even when true is passed.
        assertEquals(50.0, TariffRepo.loadTariffs(ctx, "Казань", true).single().oncePrice, 0.0)
        // Inserting the same city and class replaces the row, which leaves a single row 25 hours
        // old.
        cache("Казань", 25)
        // With false, the 25-hour-old row is still returned; with true, the page is fetched and
        // its econom price of 89 wins.
        assertEquals(50.0, TariffRepo.loadTariffs(ctx, "Казань", false).single().oncePrice, 0.0)
        assertEquals(89.0, TariffRepo.loadTariffs(ctx, "Казань", true).first { it.tariffClass == "econom" }.oncePrice, 0.0)
        // The page's three tariffs replaced the single stale row in the cache.
        assertEquals(3, dao.getTariffsForCity("Казань").size)
        // A city the page has no tariffs for keeps its stale rows.
        cache("Уфа", 25)
        // The page has no tariffs for Уфа, so the 25-hour-old row of price 50 is returned.
        assertEquals(50.0, TariffRepo.loadTariffs(ctx, "Уфа", true).single().oncePrice, 0.0)
    }
}
