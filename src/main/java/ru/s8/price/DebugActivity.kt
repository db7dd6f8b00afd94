package ru.s8.price

import app.logging.ErrorLogger

import F5.DebugRouteReceiver

import L.ContextSupport

import android.content.IntentFilter
import android.os.Bundle
import android.widget.TextView

import j.HostActivity

class DebugActivity : HostActivity() {

    lateinit var tvOrderDetected: TextView
    lateinit var tvGeocodeInfo: TextView
    lateinit var tvYandexWvRoute: TextView
    lateinit var tvY3Route: TextView
    lateinit var tvSourceDetail: TextView
    lateinit var tvBonus: TextView
    lateinit var tvReject: TextView
    lateinit var tvAB: TextView
    lateinit var tvSummary: TextView

    /**
     * Each receiver gets this activity and its own selector. All four are registered in onCreate
     * and unregistered in onDestroy, so a new receiver must be added to both.
     */
    val orderReceiver = DebugRouteReceiver(this, 1)
    val geocodeReceiver = DebugRouteReceiver(this, 0)
    val yandexWvRouteReceiver = DebugRouteReceiver(this, 3)
    val y3RouteReceiver = DebugRouteReceiver(this, 2)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)
        tvOrderDetected = findViewById(R.id.tv_order_detected)
        tvGeocodeInfo = findViewById(R.id.tv_geocode_info)
        tvYandexWvRoute = findViewById(R.id.tv_yandex_wv_route)
        tvY3Route = findViewById(R.id.tv_y3_route_info)
        tvSourceDetail = findViewById(R.id.tv_source_detail)
        tvBonus = findViewById(R.id.tv_bonus)
        tvReject = findViewById(R.id.tv_reject)
        tvAB = findViewById(R.id.tv_ab)
        tvSummary = findViewById(R.id.tv_summary)
        val filter = IntentFilter("ru.s8.price.ORDER_DETECTED")
        val geocodeFilter = IntentFilter("ru.s8.price.GEOCODE_INFO")
        val yandexWvRouteFilter = IntentFilter("ru.s8.price.YANDEX_WV_ROUTE_INFO")
        val y3RouteFilter = IntentFilter("ru.s8.price.Y3_ROUTE_INFO")
        ContextSupport.register(this, orderReceiver, filter, 4)
        ContextSupport.register(this, geocodeReceiver, geocodeFilter, 4)
        ContextSupport.register(this, yandexWvRouteReceiver, yandexWvRouteFilter, 4)
        ContextSupport.register(this, y3RouteReceiver, y3RouteFilter, 4)
    }

    override fun onDestroy() {
        super.onDestroy()
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. This only works because onCreate registers all four unconditionally.
        unregisterReceiver(orderReceiver)
        unregisterReceiver(geocodeReceiver)
        unregisterReceiver(yandexWvRouteReceiver)
        unregisterReceiver(y3RouteReceiver)
    }

    companion object {

        /**
         * The first two lines are always present. The A, B and reject lines appear only when their
         * value has a non-whitespace character. For example, source "ws", orderId 42 and three
         * empty strings give "Final source: ws #42" plus the bonus line.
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
