/*
 * Checks NominatimApi.reverseGeocode against a BackendStandIn whose URL is set into
 * ApiTarget.server as the field initializes. Coordinates inside Kazan give its Locality with
 * country code "ru", and a request to a closed server gives null.
 */
package app.webview

import backend.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reverse geocoding against the stand-in's city table. */
@RunWith(RobolectricTestRunner::class)
class NominatimApiTest {

    private val server = BackendStandIn().start().also { ApiTarget.server = it.url }

    @After
    fun stop() {
        server.close()
        ApiTarget.server = null
    }

    @Test
    fun reverseGeocodeGivesTheCityAndItsCountry() = runBlocking {
        assertEquals(NominatimApi.Locality("Казань", "ru"), NominatimApi.reverseGeocode(55.79, 49.12))
    }

    @Test
    fun failedRequestGivesNothing() = runBlocking {
        // Closing first makes the request fail, which must yield null rather than an exception.
        server.close()
        assertNull(NominatimApi.reverseGeocode(55.79, 49.12))
    }
}
