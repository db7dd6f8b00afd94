/*
 * Stands in for the Yandex Maps route page (the config's base_url with ?rtext=A~B&rtt=auto), which
 * cannot be reached here, and holds the route geometry that the backend stand-in's route endpoints
 * use as well. BackendStandIn serves the page under /maps/, where ApiTarget.server sends the web
 * router's page fetch.
 *
 * The page carries its server-side state the way the router reads it: a "routerResponse" object
 * whose first route has distance.value (metres), duration and durationInTraffic (seconds) and the
 * coordinates of its points, all worked out from the URL's rtext points. A point is "lat,lon" or
 * an address of stubs/backend/addresses.csv. The distance is the straight line between consecutive
 * points times a road factor, the time that distance at a city speed, with traffic slower still.
 * A point it cannot place gives a page without a router response, as an unknown address does.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.net.URLDecoder
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/** Places route points and measures the route through them; its places are the address data the backend serves too. */
class RouteGeometry(dir: File) {

    /** A route through [points] (lat to lon): metres, seconds, and seconds in traffic. */
    class Route(val points: List<Pair<Double, Double>>, val distanceM: Double, val durationS: Double, val trafficS: Double)

    /** The address data's places: city, address, lat, lon. */
    val places = File(dir, "addresses.csv").readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split(',') }

    private fun fold(text: String) = text.lowercase().replace('ё', 'е')

    /** The point's coordinates: "lat,lon" as given, else the first place whose city and address it names. */
    fun locate(point: String): Pair<Double, Double>? {
        val parts = point.split(',').map { it.trim().toDoubleOrNull() }
        if (parts.size == 2 && parts[0] != null && parts[1] != null) return parts[0]!! to parts[1]!!
        val text = fold(point)
        val place = places.firstOrNull { text.contains(fold(it[0])) && text.contains(fold(it[1])) } ?: return null
        return place[2].toDouble() to place[3].toDouble()
    }

    /** The words of [text], lower case with ё as е: "ул. Ленина, 5" gives [ул, ленина, 5]. */
    fun words(text: String) = fold(text).split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

    /**
     * The place whose words (city and address) the point holds the largest share of, with that share; null when it
     * holds none. "Ленина, 5" gives Казань / ул. Ленина at 1/3, "Казань, ул. Ленина, 5" the same place at 1.
     */
    fun match(point: String): Pair<List<String>, Double>? {
        val words = words(point)
        return places.map { place -> place to words(place[0] + " " + place[1]).let { w -> w.count { it in words }.toDouble() / w.size } }
            .maxByOrNull { it.second }?.takeIf { it.second > 0.0 }
    }

    /** The route through the points in order, or null when one cannot be placed or there are fewer than two. */
    fun route(points: List<String>): Route? {
        val located = points.filter { it.isNotBlank() }.map { locate(it) ?: return null }
        if (located.size < 2) return null
        val km = located.zipWithNext { a, b -> greatCircleKm(a, b) }.sum() * ROAD_FACTOR
        val durationS = km / SPEED_KMH * 3600
        return Route(located, km * 1000, durationS, durationS * TRAFFIC_FACTOR)
    }

    private fun greatCircleKm(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val dLat = Math.toRadians(b.first - a.first)
        val dLon = Math.toRadians(b.second - a.second)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(a.first)) * cos(Math.toRadians(b.first)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 6371.0 * asin(sqrt(h))
    }

    private companion object {
        const val ROAD_FACTOR = 1.3
        const val SPEED_KMH = 30.0
        const val TRAFFIC_FACTOR = 1.25
    }
}

/** Answers GET /maps/?rtext=... with the route page. */
class RoutePageStandIn(private val geometry: RouteGeometry) : HttpHandler {
    override fun handle(ex: HttpExchange) {
        ex.use {
            val rtext = (ex.requestURI.rawQuery ?: "").split('&').firstOrNull { it.startsWith("rtext=") }
                ?.let { URLDecoder.decode(it.removePrefix("rtext="), "UTF-8") }.orEmpty()
            val route = geometry.route(rtext.split('~'))
            val state = JSONObject().put("config", JSONObject().put("lang", "ru"))
            if (route != null) {
                val waypoints = JSONArray(route.points.map { JSONObject().put("coordinates", JSONArray(listOf(it.first, it.second))) })
                val first = JSONObject().put("distance", JSONObject().put("value", route.distanceM))
                    .put("duration", route.durationS).put("durationInTraffic", route.trafficS).put("waypoints", waypoints)
                state.put("routerResponse", JSONObject().put("routes", JSONArray().put(first)))
            } else {
                state.put("error", "points_not_found")
            }
            val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Маршрут</title></head><body>" +
                "<script type=\"application/json\" class=\"state-view\">$state</script></body></html>"
            val bytes = html.toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
    }
}
