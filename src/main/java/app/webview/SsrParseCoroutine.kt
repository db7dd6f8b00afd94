/*
 * Evaluates a script in the web view session, parses the JSON it returns into a route distance,
 * durations and endpoint coordinates, and records the outcome on the shared PageLoadSession. Each
 * outcome appends an "ssr" MethodAttempt to route.methods. Only a found, positive and plausible
 * route goes to YandexWebViewRouter.finishRequest, which completes the request. A session that is
 * no longer current is dropped before its state is touched. Cancellation is rethrown, other
 * exceptions become a failed attempt, and route.finished is set to false on every exit.
 */
package app.webview

import android.util.Log
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

class SsrParseCoroutine(
    private val route: PageLoadSession,
    private val script: String,
) {
    suspend fun run() {
        try {
            val result = YandexWebViewRouter.webViewHost.evaluateScript(route.sessionId, script).getOrNull()
            val json = result?.takeIf {
                // The literal "null" or a result shorter than five characters counts as empty; for
                // example, "{}" is rejected.
                it != "null" && it.length >= 5
            }

            // Checked after the script returns, so a session replaced during evaluation records
            // nothing.
            if (!YandexWebViewRouter.isCurrent(route)) return

            if (json == null) {
                route.methods.add(MethodAttempt("ssr", false, "пустой JS"))
                return
            }

            // A malformed payload makes JSONObject throw, which ends in the generic catch as a
            // "parse:" attempt.
            val unescaped = YandexWebViewRouter.unescapeJsString(json)

            val data = JSONObject(unescaped)
            val found = data.optBoolean("found", false)
            val distance = data.optDouble("distance", 0.0)
            val duration = data.optDouble("duration", 0.0)
            val durationInTraffic = data.optDouble("durationInTraffic", 0.0)
            val latA = data.optDouble("latA", 0.0)
            val lonA = data.optDouble("lonA", 0.0)
            val latB = data.optDouble("latB", 0.0)
            val lonB = data.optDouble("lonB", 0.0)
            val sourcesArr = data.optJSONArray("sources")
            val sources = (0 until (sourcesArr?.length() ?: 0)).joinToString(", ") {
                sourcesArr?.optString(it).orEmpty()
            }
            val htmlSize = data.optInt("htmlSize", 0)
            val rrSnippet = data.optString("rrSnippet", "")
            // All distances for debugging plausibility
            val allDistArr = data.optJSONArray("allDistances")
            // Distances in metres are joined as kilometres with one decimal, so [12345, 9800]
            // gives "12.3,9.8".
            val allDist = if (allDistArr != null && allDistArr.length() > 0) {
                (0 until allDistArr.length()).joinToString(",") {
                    String.format("%.1f", allDistArr.optDouble(it, 0.0) / 1000)
                }
            } else ""

            val hasRr = rrSnippet.isNotEmpty() || found
            // The flag is only ever raised here and is never cleared, so an earlier response stays
            // recorded.
            route.hasRouterResponse = route.hasRouterResponse || hasRr

            // A zero latitude is taken as a missing point, so the stored start or end coordinates
            // are kept.
            if (latA != 0.0) {
                route.startLat = latA; route.startLon = lonA
            }
            if (latB != 0.0) {
                route.endLat = latB; route.endLon = lonB
            }

            // Время с пробками, если оно есть, иначе обычное время
            val chosenDist = YandexWebViewRouter.selectRouteDistance(
                distance, allDistArr,
                durationInTraffic.takeIf { it > 0 } ?: duration
            )

            if (found && chosenDist > 0) {
                val durMin = duration / 60
                // Durations arrive in seconds; without a traffic time the traffic minutes repeat
                // the plain minutes, so 1800 s gives 30 and 30.
                val trafficMin = if (durationInTraffic > 0) durationInTraffic / 60 else durMin

                // The chosen distance is in metres; 12345 becomes 12.345 km.
                val routeResult = YandexRouteResult(chosenDist / 1000, durMin, trafficMin)
                if (!with(YandexWebViewRouter) { routeResult.isPlausibleRoute() }) {
                    route.methods.add(
                        MethodAttempt(
                            "ssr",
                            false,
                            "мусор ${String.format("%.1fкм/%.0fмин", routeResult.distanceKm, routeResult.durationMin)} d:[$allDist]"
                        )
                    )
                    return
                }

                // The first listed source labels the success entry, or "?" when the list is empty.
                val src = sources.split(",").firstOrNull()?.trim()?.takeIf { it.isNotBlank() } ?: "?"
                route.methods.add(
                    MethodAttempt(
                        "ssr",
                        true,
                        "$src ${String.format("%.1fкм %.0fмин", routeResult.distanceKm, routeResult.durationInTrafficMin)} d:[$allDist]"
                    )
                )
                val diag = WvRouteDiagnostic(
                    result = routeResult, errorMessage = "",
                    hasRouterResponse = true,
                    coordRoutePageA = latA, coordRoutePageLonA = lonA, coordRoutePageB = latB, coordRoutePageLonB = lonB,
                    routePageVerified = true
                )
                // Only this branch finishes the request and resumes the waiting caller.
                YandexWebViewRouter.finishRequest(route, diag, "", done = true, resumeCaller = true)
            } else if (hasRr) {
                route.methods.add(
                    MethodAttempt(
                        "ssr",
                        false,
                        "RR d=${distance}m all:[$allDist] src:$sources"
                    )
                )
            } else {
                route.methods.add(MethodAttempt("ssr", false, "нет RR src:$sources h:$htmlSize"))
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not logged as a parse failure.
            throw e
        } catch (e: Exception) {
            // The error message is cut to 20 characters to keep the attempt entry short.
            route.methods.add(MethodAttempt("ssr", false, "parse:${e.message?.take(20)}"))
            Log.e("YandexWebViewRoute", "SSR parse error: ${e.message}")
        } finally {
            route.finished.set(
                false
            )
        }
    }
}
