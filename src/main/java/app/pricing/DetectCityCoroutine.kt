/*
 * Detects the user's city from a recent location fix and applies it across the app. A missing fix,
 * a fix coarser than 120 m, an unresolved place or any exception shows previousCity again through
 * CityDetectionRunnable, each case with its own code. A usable fix is matched against CityRegistry
 * first and reverse-geocoded only when that fails. The result is saved through CityContextStore
 * and preferences, pushed to a running accessibility service and shown, and then tariffs are
 * loaded.
 */
package app.pricing

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import app.fare.TariffRepo
import app.webview.NominatimApi
import ru.s8.price.MainActivity
import ru.landador.service.YandexProAccessibilityService

/**
 * The main screen's city detection as a coroutine body; previousCity is shown again on failure.
 */
class DetectCityCoroutine(
    private val activity: MainActivity,
    private val previousCity: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Lets the detection be passed as a suspend lambda that takes a CoroutineScope; the scope
     * itself is not used.
     */
    override suspend fun invoke(scope: CoroutineScope) = detectCityCoroutine(activity, previousCity)
}

internal suspend fun detectCityCoroutine(activity: MainActivity, previousCity: String) {
    try {
        val location = activity.getRecentLocation()
        if (location == null) {
            activity.runOnUiThread(CityDetectionRunnable(activity, previousCity, 0))
            return
        }
        // Rejects fixes that have no accuracy or a radius above 120 m, so a 150 m fix stops here
        // while an 80 m fix goes on.
        if (!location.hasAccuracy() || location.accuracy > 120f) {
            activity.runOnUiThread(CityDetectionRunnable(activity, previousCity, 1))
            return
        }

        val latitude = location.latitude
        val longitude = location.longitude

        val nearestCity = CityRegistry.findNearest(latitude, longitude)
        // The network lookup runs only when the registry has no nearby city.
        val reverseLocality = if (nearestCity != null) {
            null
        } else {
            NominatimApi.reverseGeocode(latitude, longitude)
        }

        // The registry name wins and the geocoder's city is the fallback; when both are null, code
        // 2 is shown.
        val settlement = nearestCity?.entry?.name ?: reverseLocality?.city
        if (settlement == null) {
            activity.runOnUiThread(CityDetectionRunnable(activity, previousCity, 2))
            return
        }

        val tariffReferral = CityRegistry.getTariffReferral(settlement)
        val accuracyMeters = if (location.hasAccuracy()) location.accuracy else Float.MAX_VALUE
        val observedAtMillis = System.currentTimeMillis()
        val source = if (nearestCity != null) "main_gps_registry" else "main_gps_reverse"
        val countryCode = nearestCity?.entry?.countryCode ?: reverseLocality?.countryCode ?: ""
        val cityContext = CityContextStore.createCityContext(
            settlement,
            tariffReferral,
            latitude,
            longitude,
            accuracyMeters,
            observedAtMillis,
            source,
            countryCode
        )

        val tariffCity = cityContext.tariffCity
        CityContextStore.saveCityContext(activity, cityContext)
        // A blank tariff city leaves any earlier selected_city untouched.
        if (!tariffCity.isBlank()) {
            activity.getSharedPreferences("yareader_prefs", Context.MODE_PRIVATE).edit().putString("selected_city", tariffCity).apply()
        }

        val detectedSettlement = cityContext.settlement
        activity.getSharedPreferences("s8_prefs", Context.MODE_PRIVATE).edit().putString("detected_settlement", detectedSettlement).apply()

        activity.cityName = detectedSettlement

        try {
            val service = YandexProAccessibilityService.instance
            if (service != null) {
                // Reloads the context from the store, so the service gets what was just saved; a
                // failure here is only logged and detection still succeeds.
                service.applyCityContext(CityContextStore.loadCityContext(service), "main_gps_detect")
            }
        } catch (ex: Exception) {
            Log.w("YaProAccessibility", "syncCityFromStore failed: " + ex.message)
        }

        // Code 3 shows the new settlement before tariffs load for its referral.
        activity.runOnUiThread(CityDetectionRunnable(activity, settlement, 3))
        TariffRepo.loadTariffs(activity, tariffReferral, true)
    } catch (e: Exception) {
        Log.e("MainActivity", "City detection failed: " + e.message)
        activity.runOnUiThread(CityDetectionRunnable(activity, previousCity, 4))
    }
}
