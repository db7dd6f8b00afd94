package ru.s8.price

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.room.MultiInstanceInvalidationService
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
import org.robolectric.Shadows.shadowOf
import ru.s8.price.database.OrderDatabase

/**
 * The tariff screen: a city's tariffs fetched from the tariff-page stand-in, sorted, shown and cached.
 * Waits here until TariffRepo is in the build (YandexWebViewRouter.config of issue 7).
 */
@RunWith(RobolectricTestRunner::class)
class TariffsActivityTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val server = BackendStandIn().start()

    @Before
    fun setUp() {
        ApiTarget.server = server.url
        val binder = Robolectric.setupService(MultiInstanceInvalidationService::class.java).onBind(Intent())
        shadowOf(RuntimeEnvironment.getApplication())
            .setComponentNameAndServiceForBindService(ComponentName(ctx, MultiInstanceInvalidationService::class.java), binder)
    }

    @After
    fun stop() {
        server.close()
        ApiTarget.server = null
        testsupport.resetOrderDatabase()
    }

    private fun waitUntil(condition: () -> Boolean) = testsupport.waitUntil(250, condition)

    private fun open(city: String): TariffsActivity {
        CityContextStore.saveCityContext(ctx, CityContextStore.createCityContext(city, city, 55.8, 49.1, 10f, 1L, "test", "ru"))
        return Robolectric.buildActivity(TariffsActivity::class.java).setup().get()
    }

    private fun TariffsActivity.lines() =
        (0 until containerLayout.childCount).map { (containerLayout.getChildAt(it) as TextView).text.toString() }

    @Test
    fun cityTariffsAreFetchedFromThePageSortedShownAndCached() {
        val activity = open("Казань")
        waitUntil { activity.lines().size == 4 && !activity.loading }
        assertEquals("Текущие тарифы: Казань (3)", activity.lines()[0])
        assertEquals(listOf("Эконом", "Комфорт", "Бизнес"), activity.lines().drop(1).map { it.substringBefore('\n') })
        assertEquals("Посадка 89 ₽ · км 11 ₽ · мин 7 ₽ · минимум 119 ₽", activity.lines()[1].substringAfter('\n'))
        assertEquals(View.GONE, activity.progressBar.visibility)
        val cached = runBlocking { OrderDatabase.getInstance(ctx).priceDao().getTariffsForCity("Казань") }
        assertEquals(3, cached.size)
    }

    @Test
    fun cityWithoutTariffsSaysSoAndUpdateWorksAgain() {
        val activity = open("Уфа")
        waitUntil { activity.tvStatus.visibility == View.VISIBLE && !activity.loading }
        assertEquals("Тарифы не найдены для Уфа", activity.tvStatus.text)
        assertEquals(true, activity.btnUpdate.isEnabled)
    }
}
