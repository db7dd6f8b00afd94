/*
 * Works out which city the driver is in from the cached GPS fix, then updates the service's shared
 * cityContext. It first tries the offline CityRegistry nearest match, using countRepeat and the
 * pending* fields to require repeated sightings before switching. Once a match is confirmed it
 * persists the context, writes the city to two preference files, applies it, and refreshes tariffs
 * when the tariff city changed. With no registry match it either reuses a recently confirmed
 * context or falls back to a Nominatim reverse geocode. The finally block resets startGuard on
 * every exit, including early returns and exceptions.
 */
package ru.landador.service

import android.content.Context
import android.util.Log
import app.fare.TariffRepo
import app.pricing.CityContextStore
import app.pricing.CityRegistry
import app.pricing.FileLogger
import app.format.PriceFormatter
import app.webview.NominatimApi
import java.util.Locale

/**
 * Apart from being passed to applyCityContext, reason only tags the source strings and log lines;
 * it does not affect which branch runs.
 */
internal suspend fun YandexProAccessibilityService.refreshCityContext(reason: String) {
    try {
        val loc = getCachedFix()
        // With no fix, nothing is saved and cityContext stays as it was.
        if (loc == null) {
            FileLogger.warning("YaProAccessibility", "city_context_no_usable_gps: reason=$reason")
            return
        }
        val now = System.currentTimeMillis()
        val previous = cityContext
        val candidate = CityRegistry.findNearest(loc.lat, loc.lon)
        if (candidate != null) {
            val settlement = candidate.entry.name
            val tariffCity = CityRegistry.getTariffReferral(settlement)
            // One sighting is enough when nothing is confirmed yet, when the confirmed tariff city
            // is blank, or when the candidate maps to the same tariff city.
            val sameTariffCity = !previous.isConfirmed ||
                previous.confirmedTariffCity.isBlank() ||
                PriceFormatter.sameCity(previous.confirmedTariffCity, tariffCity)
            // A NaN or infinite accuracy fails isFinite, so it counts as imprecise.
            val accurateFix = loc.accuracyM.isFinite() && loc.accuracyM <= 200.0f
            // A switch to another tariff city needs a second sighting unless the fix is precise and well inside the city
            val requiredHits = if (sameTariffCity || (accurateFix && candidate.insideMarginKm >= 2.0)) 1 else 2
            // Example: the candidate is in a different tariff city with accuracy 350 m, so
            // requiredHits is 2; if countRepeat returns 1, the update stays pending.
            val pendingHits = countRepeat(settlement, tariffCity, now)
            if (pendingHits < requiredHits) {
                // While pending, the previous city fields and pricing are kept; only the
                // coordinates and source change.
                val pending = CityContextStore.updateLocation(previous, loc.lat, loc.lon, loc.accuracyM, now)
                    .copy(source = "gps_registry_pending:$reason")
                CityContextStore.saveCityContext(this, pending)
                cityContext = pending
                FileLogger.debug(
                    "YaProAccessibility",
                    "city_context_registry_pending reason=$reason candidate=$settlement/$tariffCity count=$pendingHits/$requiredHits margin=${String.format(java.util.Locale.US, "%.1f", candidate.insideMarginKm)}km acc=${loc.accuracyM.toInt()}m pricing_kept=${previous.isReady}"
                )
                return
            }
            // The candidate is accepted here, so the pending-candidate fields are cleared.
            pendingSettlement = ""
            pendingTariffCity = ""
            pendingCount = 0
            pendingSinceMs = 0L
            val offline = CityContextStore.createCityContextWithLookup(
                settlement = settlement,
                tariffCity = tariffCity,
                latitude = loc.lat,
                longitude = loc.lon,
                accuracyM = loc.accuracyM,
                timestampMs = now,
                source = "gps_registry:$reason"
            )
            CityContextStore.saveCityContext(this, offline)
            // selected_city is overwritten only when the looked-up tariff city is non-blank, while
            // detected_settlement is always written.
            val city = offline.tariffCity
            if (!city.isBlank()) {
                getSharedPreferences("yareader_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("selected_city", city)
                    .apply()
            }
            getSharedPreferences("s8_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("detected_settlement", offline.settlement)
                .apply()

            // This is computed against previous before applyCityContext, so the comparison uses
            // the old tariff city.
            val tariffChanged = !PriceFormatter.sameCity(previous.tariffCity, offline.tariffCity)
            applyCityContext(offline, reason)
            if (tariffChanged && !offline.tariffCity.isBlank()) {
                TariffRepo.refreshTariffs(this, offline.tariffCity)
            }
            FileLogger.debug(
                "YaProAccessibility",
                "city_context_registry_confirmed reason=$reason city=$settlement/$tariffCity distance=${String.format(java.util.Locale.US, "%.1f", candidate.distanceKm)}km margin=${String.format(java.util.Locale.US, "%.1f", candidate.insideMarginKm)}km acc=${loc.accuracyM.toInt()}m"
            )
            return
        }

        // With no registry match, a confirmed context whose last reverse lookup was under 600_000
        // ms (10 minutes) ago only gets fresh coordinates, with no network call.
        if (previous.isConfirmed && now - previous.lastReverseAtMs < 600_000L) {
            val updated = CityContextStore.updateLocation(previous, loc.lat, loc.lon, loc.accuracyM, now)
            CityContextStore.saveCityContext(this, updated)
            cityContext = updated
            return
        }
        val locality = NominatimApi.reverseGeocode(loc.lat, loc.lon)
        val normalized = locality?.city
        // On a failed lookup the city is kept and lastReverseAtMs is set to now. For a confirmed
        // context, this makes the check above skip lookups for the next 10 minutes.
        if (locality == null || normalized == null || normalized.isBlank()) {
            val updated = CityContextStore.updateLocation(previous, loc.lat, loc.lon, loc.accuracyM, now)
                .copy(source = "gps_reverse_failed:$reason", lastReverseAtMs = now)
            CityContextStore.saveCityContext(this, updated)
            cityContext = updated
            FileLogger.warning(
                "YaProAccessibility",
                "city_context_reverse_failed_keep_current: reason=$reason city=${previous.settlement}/${previous.tariffCity} local_candidate=none pricing_kept=${previous.isReady}"
            )
            return
        }
        // The tariff city is derived from the geocoded name through normalizeAddress, and a
        // missing country code becomes an empty string.
        val updated = CityContextStore.createCityContext(
            settlement = normalized,
            tariffCity = normalizeAddress(normalized),
            latitude = loc.lat,
            longitude = loc.lon,
            accuracyM = loc.accuracyM,
            timestampMs = now,
            source = "gps_reverse:$reason",
            countryCode = locality.countryCode ?: ""
        )
        CityContextStore.saveCityContext(this, updated)
        val tariffCity = updated.tariffCity
        if (!tariffCity.isBlank()) {
            getSharedPreferences("yareader_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("selected_city", tariffCity)
                .apply()
        }
        getSharedPreferences("s8_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("detected_settlement", updated.settlement)
            .apply()

        // Compare case-insensitively, treating ё as е
        val oldCity = previous.tariffCity?.trim()?.lowercase(Locale.ROOT)?.replace('ё', 'е')
        val newCity = updated.tariffCity?.trim()?.lowercase(Locale.ROOT)?.replace('ё', 'е')
        // Example: "Орёл" and " орел " normalise to the same value, so no tariff refresh happens.
        // Two null values also compare equal.
        val tariffChanged = oldCity != newCity

        applyCityContext(updated, reason)
        if (tariffChanged && !updated.tariffCity.isBlank()) {
            TariffRepo.refreshTariffs(this, updated.tariffCity)
            FileLogger.debug("YaProAccessibility", "Tariffs refreshed for ${updated.tariffCity} (city context update)")
        }
    } catch (e: Exception) {
        // Failures are logged and swallowed, so the caller gets no error.
        Log.w("YaProAccessibility", "City context evaluation failed: ${e.message}")
    } finally {
        startGuard.set(false)
    }
}
