/*
 * Works as a suspend function object. It reads the access token, packs the order's fields into one
 * JSON body and posts it through S8Api.callBackend, so callers get a single nullable result.
 */
package app.webview

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Asks the backend for the route and price of an order by its addresses (POST /v1/route/y3-address).
 * Returns the server's reply when its status is "ok", else null.
 */
class RouteRequestTask(
    private val context: Context,
    private val isIntercity: Boolean,
    private val pointA: String,
    private val pointB: String,
    private val waypoint: String,
    private val tariffClass: String,
    private val city: String,
    private val mode: String,
    private val distanceKm: Double,
    private val timestampMs: Long?,
    private val surgeMultiplier: Double?,
    private val driverLat: Double?,
    private val driverLon: Double?,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // Without a token no request is sent and the task returns null.
        val token = S8Api.getAccessToken(context) ?: return null
        // Optional fields are sent as JSON null rather than left out, so the body always carries
        // all twelve keys.
        val body = JSONObject()
            .put("point_a", pointA).put("point_b", pointB).put("waypoint", waypoint)
            .put("tariff_class", tariffClass).put("city", city).put("mode", mode)
            .put("distance_km", distanceKm).put("is_intercity", isIntercity)
            .put("timestamp_ms", timestampMs ?: JSONObject.NULL)
            .put("surge_multiplier", surgeMultiplier ?: JSONObject.NULL)
            .put("driver_lat", driverLat ?: JSONObject.NULL)
            .put("driver_lon", driverLon ?: JSONObject.NULL)
        return try {
            S8Api.callBackend("https://api.pricing-app.example/v1/route/y3-address", token, body, context)
                .takeIf { it.optString("status") == "ok" }
        } catch (e: Exception) {
            // Any exception thrown by the call yields the same null as a reply whose status is not
            // "ok", so callers cannot tell the two apart.
            null
        }
    }
}
