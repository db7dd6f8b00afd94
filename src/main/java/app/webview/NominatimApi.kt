package app.webview

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Reverse geocoding through OpenStreetMap Nominatim, for coordinates no known city covers. */
object NominatimApi {

    val httpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .addInterceptor(ApiTarget.redirect)
        .build()

    /** The settlement at a point and its lowercase ISO country code, either of them possibly null. */
    data class Locality(val city: String?, val countryCode: String?)

    /**
     * The city, town or village at the point (in Russian where the map has it); null on a failed
     * request or when the point lies in no settlement.
     */
    suspend fun reverseGeocode(lat: Double, lon: Double): Locality? = withContext(Dispatchers.IO) {
        try {
            val url = "https://nominatim.openstreetmap.org/reverse".toHttpUrl().newBuilder()
                .addQueryParameter("format", "jsonv2")
                .addQueryParameter("zoom", "10")
                .addQueryParameter("accept-language", "ru")
                .addQueryParameter("lat", lat.toString())
                .addQueryParameter("lon", lon.toString())
                .build()
            val request = Request.Builder().url(url).header("User-Agent", "S8Price/2.2.5").build()
            httpClient.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val address = JSONObject(resp.body?.string().orEmpty()).optJSONObject("address")
                    ?: return@withContext null
                val city = listOf("city", "town", "village").map { address.optString(it) }.firstOrNull { it.isNotBlank() }
                    ?: return@withContext null
                Locality(city, address.optString("country_code").ifBlank { null }?.lowercase())
            }
        } catch (e: Exception) {
            null
        }
    }
}
