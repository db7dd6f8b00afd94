/*
 * Builds a one-pack geocoder database in the app's files directory and registers it through
 * AddressPacks.applyManifest. It then checks how PickupResolver and AddressLookup.resolveOffline
 * choose between two addresses with the same name. PickupResolver weighs the driver's GPS fix
 * against the pickup distance on the order card. AddressLookup relies on the settlement named in
 * the text, and only after the pricing policy in the router config turns offline pickup resolution
 * on. That config is shared static state, so it is cleared before and after each test.
 */
package app.address

import android.database.sqlite.SQLiteDatabase
import app.pricing.OfflinePickupResolution
import app.webview.ConfigResult
import app.webview.YandexWebViewRouter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * A small address pack with "ул. Ленина, 5" in Kazan and in a village 14 km west: the driver's
 * fix and the card's pickup distance pick the one the order means, or none when both fit.
 */
@RunWith(RobolectricTestRunner::class)
class OfflinePickupTest {

    private val ctx = RuntimeEnvironment.getApplication()

    private fun installPack() {
        // The pack id kazan in this path is the id the manifest names, and parentFile is created
        // first so SQLite can open the file.
        val file = File(ctx.filesDir, "address-packs/kazan/geocoder.sqlite").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            listOf(
                "CREATE TABLE meta(key TEXT, value TEXT)", "INSERT INTO meta VALUES('schema_version','2')",
                "CREATE TABLE settlements(id INTEGER, canonical_name TEXT, tariff_city TEXT, lat REAL, lon REAL)",
                "INSERT INTO settlements VALUES(1,'Казань','Казань',55.79,49.12),(2,'Осиново','Казань',55.79,48.90)",
                "CREATE TABLE streets(id INTEGER, canonical_name TEXT, center_lat REAL, center_lon REAL, settlement_id INTEGER)",
                "INSERT INTO streets VALUES(10,'ул. Ленина',55.79,49.113,1),(20,'ул. Ленина',55.79,48.90,2)",
                "CREATE TABLE street_aliases(street_id INTEGER, normalized_alias TEXT)",
                "INSERT INTO street_aliases VALUES(10,'ленина'),(20,'ленина')",
                "CREATE TABLE address_points(street_id INTEGER, normalized_house TEXT, display_house TEXT, lat REAL, lon REAL)",
                "INSERT INTO address_points VALUES(10,'5','5',55.79,49.113),(20,'5','5',55.79,48.90)",
                "CREATE TABLE street_geometry_points(street_id INTEGER, sequence INTEGER, lat REAL, lon REAL)",
            ).forEach(db::execSQL)
        }
        // The size is read after use has closed the database, so it matches the file as written.
        AddressPacks.applyManifest(ctx, """{"version":"1","packs":[{"id":"kazan","version":"1","country_code":"RU",
            "settlement_names":["Казань","Осиново"],"tariff_cities":["Казань"],"geocoder":{"size":${file.length()}}}]}""", false)
    }

    @Before @After
    fun clear() { YandexWebViewRouter.config = null }

    /**
     * Every request uses the same address and cities; only the driver's longitude, the card's
     * pickup distance and the age of the fix vary.
     */
    private fun resolve(lon: Double, pickupKm: Double, ageSec: Long = 5) = PickupResolver.resolve(
        Request("ул. Ленина, 5", "Казань", "Казань", pickupKm, DriverGps(55.79, lon, ageSec, 20.0)),
        OfflinePickupResolution(enabled = true),
    )

    @Test
    fun theDriversDistanceChoosesThePlaceOrBlocksWhenTwoFit() {
        installPack()
        // At latitude 55.79 one degree of longitude is about 62.6 km. The driver at 49.135 is
        // therefore about 1.4 km from the Kazan house at 49.113 and about 14.7 km from the village
        // one, so only Kazan fits the 1.5 km pickup distance.
        val origin = (resolve(49.135, 1.5) as PickupResult.Resolved).origin
        assertEquals(listOf("Казань, ул. Ленина, 5", "single_plausible_candidate"), listOf(origin.qualifiedAddress, origin.reason))
        assertEquals(0.75, origin.endpointToleranceKm, 0.0)
        // Halfway between the two, both fit the card's distance.
        assertEquals(PickupResult.Blocked("ambiguous_candidates", 2), resolve(49.0065, 6.7))
        // A fix 600 seconds old gives driver_gps_stale, where the default 5-second fix was
        // accepted.
        assertEquals(PickupResult.NotApplicable("driver_gps_stale"), resolve(49.135, 1.5, ageSec = 600))
        // Without a fix, the settlement named in the address settles it, once the policy enables it.
        assertEquals(null, AddressLookup.resolveOffline("Осиново, ул. Ленина, 5", "Казань", "Казань"))
        YandexWebViewRouter.config = ConfigResult("1", "", "", "", "", "", "", "", "", "", "",
            pricingPolicy = """{"offline_pickup_resolution":{"enabled":true}}""")
        assertEquals(48.90, AddressLookup.resolveOffline("Осиново, ул. Ленина, 5", "Казань", "Казань")!!.longitude, 0.0)
        // A bare address matches both streets and stays null even with the policy enabled.
        assertEquals(null, AddressLookup.resolveOffline("ул. Ленина, 5", "Казань", "Казань"))
    }
}
