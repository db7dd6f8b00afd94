/*
 * Persists the city context in the "s8_city_context" preferences under schema 2, reading a
 * schema-2 record directly and otherwise rebuilding one from two older preference files and saving
 * it, so that migration runs once. The builder functions produce contexts that are already
 * confirmed, and updateLocation swaps only the position fields. Nothing here saves implicitly
 * except the legacy path, so callers must pass new contexts to saveCityContext. A separate
 * subscription preference file is read to report a blocking status or to check active access for
 * one device.
 */
package app.pricing

import android.content.Context
import android.content.ContextWrapper
import java.util.Locale

/** RU: Читает, пишет и мутирует city-knowledge без побочных эффектов сервисов/UI. EN: Persist, read, and mutate city knowledge without service/UI side effects. */
internal object CityContextStore {
    /** The stored city context, read by loadCityContext. */
    fun load(context: Context): CityContext = loadCityContext(context)

    fun loadCityContext(context: Context): CityContext {
        val prefs = context.applicationContext.getSharedPreferences(
            "s8_city_context",
            Context.MODE_PRIVATE
        )

        // A missing or older schema sends the call to the legacy path, which writes schema 2, so
        // the next load takes the branch below.
        if (!prefs.contains("schema") || prefs.getInt("schema", 0) < 2) {
            return loadLegacyCityContext(context)
        }

        val settlement = prefs.getString("settlement", "").orEmpty()
        val tariffCity = prefs.getString("tariff_city", "").orEmpty()
        // Coordinates are stored as raw long bits because preferences have no double type; an
        // absent key yields bits 0, which reads back as 0.0, and accuracy defaults to
        // Float.MAX_VALUE like the data class.
        return CityContext(
            settlement = settlement,
            tariffCity = tariffCity,
            source = prefs.getString("source", "").orEmpty(),
            updatedAtMs = prefs.getLong("updated_at", 0L),
            lastReverseAtMs = prefs.getLong("last_reverse_at", 0L),
            latitude = java.lang.Double.longBitsToDouble(
                prefs.getLong("lat", 0L)
            ),
            longitude = java.lang.Double.longBitsToDouble(
                prefs.getLong("lon", 0L)
            ),
            accuracyM = prefs.getFloat("accuracy", Float.MAX_VALUE),
            locationAtMs = prefs.getLong("location_at", 0L),
            confirmed = prefs.getBoolean("confirmed", false),
            transitionPending = prefs.getBoolean("transition_pending", false),
            countryCode = prefs.getString("country_code", "").orEmpty()
        )
    }

    /**
     * Names are trimmed on write, but source and country code are stored as given; commit() writes
     * synchronously and its boolean result is ignored.
     */
    fun saveCityContext(context: Context, cityContext: CityContext) {
        context.applicationContext.getSharedPreferences(
            "s8_city_context",
            Context.MODE_PRIVATE
        ).edit()
            .putInt("schema", 2)
            .putString("settlement", cityContext.settlement.trim())
            .putString("tariff_city", cityContext.tariffCity.trim())
            .putString("source", cityContext.source)
            .putLong("updated_at", cityContext.updatedAtMs)
            .putLong("last_reverse_at", cityContext.lastReverseAtMs)
            .putLong(
                "lat",
                java.lang.Double.doubleToLongBits(cityContext.latitude)
            )
            .putLong(
                "lon",
                java.lang.Double.doubleToLongBits(cityContext.longitude)
            )
            .putFloat("accuracy", cityContext.accuracyM)
            .putLong("location_at", cityContext.locationAtMs)
            .putBoolean("confirmed", cityContext.confirmed)
            .putBoolean("transition_pending", cityContext.transitionPending)
            .putString("country_code", cityContext.countryCode)
            .commit()
    }

    fun loadLegacyCityContext(context: Context): CityContext {
        val selectedCity = context.getSharedPreferences(
            "yareader_prefs",
            Context.MODE_PRIVATE
        ).getString("selected_city", "")
            .orEmpty()
            .trim()
        val detectedSettlement = context.applicationContext.getSharedPreferences(
            "s8_prefs",
            Context.MODE_PRIVATE
        ).getString("detected_settlement", "")
            .orEmpty()
            .trim()

        // Each name falls back to the other, so a single non-blank value fills both: detected "A"
        // with selected "" gives settlement "A" and tariff "A", which are confirmed with source
        // "legacy_city_prefs"; two blanks give an unconfirmed context with source "empty".
        val settlement = detectedSettlement.ifBlank { selectedCity }
        val tariffCity = selectedCity.ifBlank { settlement }
        val confirmed = settlement.isNotBlank() && tariffCity.isNotBlank()
        val source = when {
            settlement.isBlank() -> "empty"
            confirmed -> "legacy_city_prefs"
            else -> "legacy_unverified"
        }

        val cityContext = CityContext(
            settlement = settlement,
            tariffCity = tariffCity,
            source = source,
            confirmed = confirmed
        )

        // The result is saved even when empty, so the legacy files are not read again.
        saveCityContext(context, cityContext)
        return cityContext
    }

    fun createCityContextWithLookup(
        settlement: String,
        tariffCity: String,
        latitude: Double,
        longitude: Double,
        accuracyM: Float,
        timestampMs: Long,
        source: String
    ): CityContext {
        // The country code comes from the settlement first, then the tariff city, and is empty if
        // the registry knows neither.
        val countryCode = CityRegistry.findByName(settlement)?.countryCode
            ?: CityRegistry.findByName(tariffCity)?.countryCode
            ?: ""
        return createCityContext(
            settlement = settlement,
            tariffCity = tariffCity,
            latitude = latitude,
            longitude = longitude,
            accuracyM = accuracyM,
            timestampMs = timestampMs,
            source = source,
            countryCode = countryCode
        )
    }

    /**
     * Always returns confirmed = true and transitionPending = false, with all three timestamps set
     * to timestampMs, so the context is ready as soon as both trimmed names are non-blank; the
     * country code is trimmed and lowercased with Locale.ROOT, so " RU" becomes "ru".
     */
    fun createCityContext(
        settlement: String,
        tariffCity: String,
        latitude: Double,
        longitude: Double,
        accuracyM: Float,
        timestampMs: Long,
        source: String,
        countryCode: String
    ): CityContext {
        val cleanSettlement = settlement.trim()
        val cleanTariffCity = tariffCity.trim()
        return CityContext(
            settlement = cleanSettlement,
            tariffCity = cleanTariffCity,
            source = source,
            updatedAtMs = timestampMs,
            lastReverseAtMs = timestampMs,
            latitude = latitude,
            longitude = longitude,
            accuracyM = accuracyM,
            locationAtMs = timestampMs,
            confirmed = true,
            transitionPending = false,
            countryCode = countryCode.trim().lowercase(Locale.ROOT)
        )
    }

    /**
     * Names, confirmation and the updatedAtMs and lastReverseAtMs timestamps carry over unchanged;
     * the copy is not persisted here.
     */
    fun updateLocation(
        current: CityContext,
        latitude: Double,
        longitude: Double,
        accuracyM: Float,
        locationAtMs: Long
    ): CityContext {
        return current.copy(
            latitude = latitude,
            longitude = longitude,
            accuracyM = accuracyM,
            locationAtMs = locationAtMs
        )
    }

    /**
     * Returns null only when no status has been stored; the other fields then fall back to an
     * empty string or 0.
     */
    fun loadSubscription(context: Context): SubscriptionSnapshot? {
        val prefs = context.getSharedPreferences(
            "s8_subscription_access",
            Context.MODE_PRIVATE
        )
        val status = prefs.getString("status", null)
            ?: return null
        return SubscriptionSnapshot(
            status = status,
            deviceId = prefs.getString("device_id", "").orEmpty(),
            expiresAtSeconds = prefs.getLong("expires_at", 0L),
            confirmedAtMs = prefs.getLong("confirmed_at", 0L)
        )
    }

    /**
     * Only the three listed statuses count as blocking, and any other status, "active" included,
     * yields null.
     */
    fun getBlockingStatus(context: ContextWrapper): String? {
        val cached = loadSubscription(context) ?: return null
        if (cached.status !in listOf(
                "active_elsewhere",
                "expired",
                "blocked"
            )
        ) {
            return null
        }
        return cached.status
    }

    /**
     * All four checks must hold: the status is "active", the device id matches exactly, a
     * confirmation time was recorded, and the expiry, stored in seconds, is scaled to milliseconds
     * before comparing, e.g. 100 s becomes 100000 ms, which has to exceed the current time.
     */
    fun hasActiveAccess(
        context: Context,
        deviceId: String
    ): Boolean {
        val nowMs = System.currentTimeMillis()
        val cached = loadSubscription(context) ?: return false
        return cached.status == "active" &&
            cached.deviceId == deviceId &&
            cached.expiresAtSeconds * 1_000L > nowMs &&
            cached.confirmedAtMs > 0L
    }
}
