/*
 * Drives the debug screen through its broadcast receiver and checks the text each broadcast leaves
 * in its views. An order broadcast fills the order lines and sets the Y2 route line to loading. A
 * later Y3 route broadcast overwrites the route, price and final-source lines. A Y2 route
 * broadcast touches only the route and price lines.
 */
package ru.s8.price

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DebugActivityTest {

    /**
     * Setting the package aims the broadcast at this app. Delivery is only queued on the main
     * looper, so idling it runs the receiver before any assertion reads a view.
     */
    private fun DebugActivity.receive(intent: Intent) {
        sendBroadcast(intent.setPackage(packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun anOrderThenItsY3RouteShowOnTheDebugScreen() {
        Robolectric.buildActivity(DebugActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            activity.receive(
                Intent("ru.s8.price.ORDER_DETECTED")
                    .putExtra("point_a", "Ленина 1").putExtra("point_b", "Мира 5").putExtra("city", "Казань")
                    .putStringArrayListExtra("raw_texts", arrayListOf("Ленина 1", "Мира 5"))
            )
            assertEquals("Город: Казань", activity.tvDebugCity.text.toString())
            assertEquals("Точка Б: Мира 5", activity.tvDebugPointB.text.toString())
            // No tariff extra was sent, so the tariff line shows a dash.
            assertEquals("Тариф: -", activity.tvDebugTariff.text.toString())
            // Each raw text is numbered from 1, and the entries are joined by newlines.
            assertEquals("1. Ленина 1\n2. Мира 5", activity.tvDebugRawTexts.text.toString())
            assertEquals("Я2 маршрут: загрузка...", activity.tvDebugYandexWvRoute.text.toString())

            activity.receive(
                Intent("ru.s8.price.Y3_ROUTE_INFO")
                    .putExtra("y3_distance_km", 12.34).putExtra("y3_duration_min", 17.6).putExtra("y3_price", "540 ₽")
                    .putExtra("route_request_id", 42L).putExtra("route_snapshot_bonus", 3).putExtra("route_matched_a", "A1")
            )
            // The 12.34 km distance shows with one decimal as 12.3, and 17.6 minutes rounds to 18.
            assertEquals("Я3 маршрут: 12.3 км · 18 мин", activity.tvDebugYandexWvRoute.text.toString())
            assertEquals("Я3 цена: 540 ₽", activity.tvDebugYandexWvPrice.text.toString())
            // The line takes request id 42, bonus 3 with a plus sign, and the matched point A1,
            // each on its own line.
            assertEquals("Final source: Y3 #42\nbonus=+3\nA=A1", activity.tvDebugFinalSource.text.toString())
        }
    }

    @Test
    fun routesWithoutDistance() {
        Robolectric.buildActivity(DebugActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            // Y3: the message stands as the route text and, with no reason sent, as the reject reason.
            activity.receive(Intent("ru.s8.price.Y3_ROUTE_INFO").putExtra("y3_price", "нет маршрута"))
            assertEquals("Я3 маршрут: нет маршрута", activity.tvDebugYandexWvRoute.text.toString())
            // No request id or bonus was sent, so both show as 0.
            assertEquals("Final source: Y3 #0\nbonus=+0\nreject=нет маршрута", activity.tvDebugFinalSource.text.toString())
            // Y2 leaves the final-source line as it was.
            activity.receive(
                Intent("ru.s8.price.YANDEX_WV_ROUTE_INFO").putExtra("yandex_wv_distance_km", "x")
                    .putExtra("yandex_wv_price", "таймаут").putExtra("yandex_wv_time_ms", "900")
            )
            // With the distance "x", the route line holds the price message and the time in
            // milliseconds in brackets. The trailing space is part of the expected text.
            assertEquals("Я2 маршрут: таймаут (900мс) ", activity.tvDebugYandexWvRoute.text.toString())
            assertEquals("Я2 цена: -", activity.tvDebugYandexWvPrice.text.toString())
            assertEquals("Final source: Y3 #0\nbonus=+0\nreject=нет маршрута", activity.tvDebugFinalSource.text.toString())
        }
    }
}
