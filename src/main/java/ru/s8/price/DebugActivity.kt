/*
 * Shows a debug screen of pricing and routing diagnostics. onCreate inflates the layout, binds
 * nine TextViews and registers four DebugRouteReceiver instances, one per broadcast action.
 * onDestroy unregisters the same four, so registration lasts exactly as long as the activity. Each
 * receiver is handed this activity when it is built. buildReport is a standalone formatter that
 * turns its arguments into a multi-line text summary.
 */
package ru.s8.price

import app.logging.ErrorLogger

import app.pricing.DebugRouteReceiver

import androidx.core.content.ContextCompat

import android.content.IntentFilter
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class DebugActivity : AppCompatActivity() {

    lateinit var tvDebugCity: TextView
    lateinit var tvDebugPointA: TextView
    lateinit var tvDebugPointB: TextView
    lateinit var tvDebugModifier: TextView
    lateinit var tvDebugTariff: TextView
    lateinit var tvDebugRawTexts: TextView
    lateinit var tvDebugYandexWvRoute: TextView
    lateinit var tvDebugYandexWvPrice: TextView
    lateinit var tvDebugFinalSource: TextView

    /**
     * These receivers are built during field initialisation, before onCreate runs. They must not
     * be registered before the lateinit views above are assigned, so onCreate binds the views
     * first and registers the receivers afterwards.
     */
    val orderReceiver = DebugRouteReceiver(this, 1)
    val geocodeReceiver = DebugRouteReceiver(this, 0)
    val yandexWvRouteReceiver = DebugRouteReceiver(this, 3)
    val y3RouteReceiver = DebugRouteReceiver(this, 2)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)
        tvDebugCity = findViewById(R.id.tv_debug_city)
        tvDebugPointA = findViewById(R.id.tv_debug_point_a)
        tvDebugPointB = findViewById(R.id.tv_debug_point_b)
        tvDebugModifier = findViewById(R.id.tv_debug_modifier)
        tvDebugTariff = findViewById(R.id.tv_debug_tariff)
        tvDebugRawTexts = findViewById(R.id.tv_debug_raw_texts)
        tvDebugYandexWvRoute = findViewById(R.id.tv_debug_yandex_wv_route)
        tvDebugYandexWvPrice = findViewById(R.id.tv_debug_yandex_wv_price)
        tvDebugFinalSource = findViewById(R.id.tv_debug_final_source)
        val filter = IntentFilter("ru.s8.price.ORDER_DETECTED")
        val geocodeFilter = IntentFilter("ru.s8.price.GEOCODE_INFO")
        val yandexWvRouteFilter = IntentFilter("ru.s8.price.YANDEX_WV_ROUTE_INFO")
        val y3RouteFilter = IntentFilter("ru.s8.price.Y3_ROUTE_INFO")
        // Each receiver is registered as not exported, so broadcasts from other apps cannot reach
        // it. The four action strings must match exactly what the senders use.
        ContextCompat.registerReceiver(this, orderReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, geocodeReceiver, geocodeFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, yandexWvRouteReceiver, yandexWvRouteFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, y3RouteReceiver, y3RouteFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Every receiver registered in onCreate must be unregistered here. Unregistering one that
        // was never registered throws IllegalArgumentException.
        unregisterReceiver(orderReceiver)
        unregisterReceiver(geocodeReceiver)
        unregisterReceiver(yandexWvRouteReceiver)
        unregisterReceiver(y3RouteReceiver)
    }

    companion object {

        /**
         * Collects one string per line and joins them with newlines, with no trailing newline. The
         * first two lines always appear; the A=, B= and reject= lines appear only for non-blank
         * values. Example: source "ws", orderId 7, sourceDetail "", pickupStatus "ok" and
         * routeError " " give three lines: "Final source: ws #7", the formatted bonus line, then
         * "B=ok".
         */
        fun buildReport(
            activity: DebugActivity,
            source: String,
            orderId: Long,
            bonus: Int,
            sourceDetail: String,
            pickupStatus: String,
            routeError: String
        ): String {
            val lines = mutableListOf<String>()
            lines.add("Final source: $source #$orderId")
            lines.add(ErrorLogger.format(bonus, "bonus=+"))
            if (!sourceDetail.isBlank()) {
                lines.add("A=$sourceDetail")
            }
            if (!pickupStatus.isBlank()) {
                lines.add("B=$pickupStatus")
            }
            if (!routeError.isBlank()) {
                lines.add("reject=$routeError")
            }
            return lines.joinToString("\n")
        }
    }
}
