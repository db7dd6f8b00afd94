/*
 * Shows route debugging data from broadcasts in a DebugActivity's text views. The mode set at
 * construction picks the single action an instance handles: 0 for geocode info, 1 for a detected
 * order, 2 for Y3 route info, and any other value for the Yandex WV route. Null intents and other
 * actions are ignored. The order handler puts placeholder text in the route, price and
 * final-source views, which the two route handlers later overwrite.
 */
package app.pricing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.fare.FareCalculator
import ru.s8.price.DebugActivity

class DebugRouteReceiver(
    private val act: DebugActivity,
    private val mode: Int,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (mode) {
            0 -> if (intent != null && intent.action == "ru.s8.price.GEOCODE_INFO") {
                // A missing extra becomes empty, and an empty value leaves the city view
                // unchanged.
                val info = intent.getStringExtra("geocode_info") ?: ""
                if (info.isNotEmpty()) act.tvDebugCity.text = "Геокод: $info"
            }
            1 -> if (intent != null && intent.action == "ru.s8.price.ORDER_DETECTED") {
                // A missing point falls back to "-", which the check below treats as unknown.
                val pointA = intent.getStringExtra("point_a") ?: "-"
                val pointB = intent.getStringExtra("point_b") ?: "-"
                val priceModifier = intent.getStringExtra("price_modifier") ?: "-"
                val rawTexts = intent.getStringArrayListExtra("raw_texts") ?: arrayListOf()
                val tariffClass = intent.getStringExtra("tariff_class") ?: ""
                val city = intent.getStringExtra("city") ?: ""

                if (city.isNotEmpty()) act.tvDebugCity.text = "Город: $city"
                // Views change only when at least one point is known; otherwise the previous
                // order's texts stay, though the city line above may already have changed.
                if (pointA != "-" || pointB != "-") {
                    act.tvDebugPointA.text = "Точка А: $pointA"
                    act.tvDebugPointB.text = "Точка Б: $pointB"
                    act.tvDebugModifier.text = "Коэффициент: $priceModifier"
                    // Shows "-" for an empty or "-" class, the tariff's display name when
                    // findTariff finds one, or the raw class when it returns null.
                    val tariffName = if (tariffClass.isEmpty() || tariffClass == "-") "-"
                        else FareCalculator.findTariff(tariffClass)?.displayName ?: tariffClass
                    act.tvDebugTariff.text = "Тариф: $tariffName"
                    // Numbers the texts from 1 and joins them with newlines, e.g. [a, b] becomes
                    // "1. a" and "2. b" on two lines; an empty list shows the no-data text.
                    val rawText = rawTexts.mapIndexed { i, t -> "${i + 1}. $t" }.joinToString("\n").ifEmpty { "Нет данных" }
                    act.tvDebugRawTexts.text = rawText
                    // Replaces results left from an earlier order until a route broadcast arrives.
                    act.tvDebugYandexWvRoute.text = "Я2 маршрут: загрузка..."
                    act.tvDebugYandexWvPrice.text = "Я2 цена: загрузка..."
                    act.tvDebugFinalSource.text = "Final source: -"
                }
            }
            2 -> if (intent != null && intent.action == "ru.s8.price.Y3_ROUTE_INFO") {
                val y3DistanceKm = intent.getDoubleExtra("y3_distance_km", 0.0)
                val y3DurationMin = intent.getDoubleExtra("y3_duration_min", 0.0)
                val y3Price = intent.getStringExtra("y3_price") ?: ""
                val source = intent.getStringExtra("route_source") ?: "Y3"
                val reqId = intent.getLongExtra("route_request_id", 0L)
                val bonus = intent.getIntExtra("route_snapshot_bonus", 0)
                val matchedA = intent.getStringExtra("route_matched_a") ?: ""
                val matchedB = intent.getStringExtra("route_matched_b") ?: ""
                val rejectReason = intent.getStringExtra("route_reject_reason") ?: ""
                // A positive distance counts as a found route; 12.34 km and 25.6 min display as
                // 12.3 km · 26 min, using the default locale's number format.
                if (y3DistanceKm > 0) {
                    act.tvDebugYandexWvRoute.text = String.format("Я3 маршрут: %.1f км · %.0f мин", y3DistanceKm, y3DurationMin)
                    act.tvDebugYandexWvPrice.text = "Я3 цена: $y3Price"
                    act.tvDebugFinalSource.text = DebugActivity.buildReport(act, source, reqId, bonus, matchedA, matchedB, rejectReason)
                } else {
                    act.tvDebugYandexWvRoute.text = "Я3 маршрут: $y3Price"
                    act.tvDebugYandexWvPrice.text = "Я3 цена: -"
                    // With no route, y3Price is shown as the route text and is also used as the
                    // reject reason when none was sent.
                    act.tvDebugFinalSource.text = DebugActivity.buildReport(act, source, reqId, bonus, matchedA, matchedB, rejectReason.ifEmpty { y3Price })
                }
            }
            else -> if (intent != null && intent.action == "ru.s8.price.YANDEX_WV_ROUTE_INFO") {
                // These values arrive as strings; missing or unparsable ones become 0.0 and lead
                // to the no-route branch.
                val yandexWvDistanceKm = intent.getStringExtra("yandex_wv_distance_km")?.toDoubleOrNull() ?: 0.0
                val yandexWvDurationMin = intent.getStringExtra("yandex_wv_duration_min")?.toDoubleOrNull() ?: 0.0
                val yandexWvPrice = intent.getStringExtra("yandex_wv_price") ?: ""
                val yandexWvTime = intent.getStringExtra("yandex_wv_time_ms") ?: ""
                val yandexWvMethods = intent.getStringExtra("yandex_wv_methods") ?: ""
                val source = intent.getStringExtra("route_source") ?: "Y2"
                val reqId = intent.getLongExtra("route_request_id", 0L)
                val bonus = intent.getIntExtra("route_snapshot_bonus", 0)
                val matchedA = intent.getStringExtra("route_matched_a") ?: ""
                val matchedB = intent.getStringExtra("route_matched_b") ?: ""
                val rejectReason = intent.getStringExtra("route_reject_reason") ?: ""
                if (yandexWvDistanceKm > 0) {
                    act.tvDebugYandexWvRoute.text = String.format("Я2 маршрут: %.1f км · %.0f мин · %sмс %s", yandexWvDistanceKm, yandexWvDurationMin, yandexWvTime, yandexWvMethods)
                    act.tvDebugYandexWvPrice.text = "Я2 цена: $yandexWvPrice"
                    act.tvDebugFinalSource.text = DebugActivity.buildReport(act, source, reqId, bonus, matchedA, matchedB, rejectReason)
                } else {
                    // Unlike the Y3 branch, this one leaves the final-source view unchanged when
                    // there is no route.
                    act.tvDebugYandexWvRoute.text = "Я2 маршрут: $yandexWvPrice (${yandexWvTime}мс) $yandexWvMethods"
                    act.tvDebugYandexWvPrice.text = "Я2 цена: -"
                }
            }
        }
    }
}
