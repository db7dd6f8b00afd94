/*
 * Tests CityContextStore over SharedPreferences. Loading migrates a legacy selected city and a
 * detected settlement into a saved city context, once. A created context round-trips through save
 * and load, and access depends on a subscription record kept in its own preferences file. Each
 * value is written with commit, so it is in place before the store reads it.
 */
package app.pricing

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CityContextStoreTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun legacyCityMigratesOnceAndSavedContextRoundTrips() {
        context.getSharedPreferences("yareader_prefs", 0).edit().putString("selected_city", "Москва").commit()
        context.getSharedPreferences("s8_prefs", 0).edit().putString("detected_settlement", " Химки ").commit()
        // The settlement is read trimmed from s8_prefs, the tariff city from yareader_prefs, and
        // source marks the legacy origin.
        val legacy = CityContextStore.load(context)
        assertEquals(listOf("Химки", "Москва", "legacy_city_prefs"), listOf(legacy.settlement, legacy.tariffCity, legacy.source))
        assertTrue(legacy.isReady)
        // The migrated snapshot is read from then on, whatever the old keys say.
        context.getSharedPreferences("yareader_prefs", 0).edit().putString("selected_city", "Казань").commit()
        assertEquals("Москва", CityContextStore.loadCityContext(context).tariffCity)

        // The country comes from the registry, by settlement first, then by tariff city.
        val fresh = CityContextStore.createCityContextWithLookup("Деревня", "Ереван", 40.1792, 44.4991, 12f, 1000L, "gps")
        assertEquals("am", fresh.countryCode)
        CityContextStore.saveCityContext(context, fresh)
        assertEquals(fresh, CityContextStore.loadCityContext(context))
    }

    @Test
    fun accessNeedsAnActiveUnexpiredConfirmedLicenceForThisDevice() {
        val prefs = context.getSharedPreferences("s8_subscription_access", 0)
        assertFalse(CityContextStore.hasActiveAccess(context, "dev1"))
        // expires_at is in epoch seconds; this value is one hour from now.
        val future = System.currentTimeMillis() / 1000 + 3600
        prefs.edit().putString("status", "active").putString("device_id", "dev1").putLong("expires_at", future).putLong("confirmed_at", 1L).commit()
        assertTrue(CityContextStore.hasActiveAccess(context, "dev1"))
        assertFalse(CityContextStore.hasActiveAccess(context, "dev2"))
        // getBlockingStatus gives null while the status is active.
        assertNull(CityContextStore.getBlockingStatus(context))
        // future − 7200 is one hour in the past, so access ends even though the status is still
        // active.
        prefs.edit().putLong("expires_at", future - 7200).commit()
        assertFalse(CityContextStore.hasActiveAccess(context, "dev1"))
        prefs.edit().putString("status", "expired").putLong("expires_at", future).commit()
        assertFalse(CityContextStore.hasActiveAccess(context, "dev1"))
        // Once the status is no longer active, getBlockingStatus returns it.
        assertEquals("expired", CityContextStore.getBlockingStatus(context))
    }
}
