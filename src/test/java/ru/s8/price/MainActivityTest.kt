/*
 * Runs the main screen under Robolectric along three paths: setup guidance with the service off,
 * the wait for a first location, and the camera move once a location arrives. The first test
 * changes shared state on the way: the ApiTarget.server URL, secure settings, granted permissions
 * and the accessibility tracker. It resets the server URL itself. The location tests grant coarse
 * permission and enable the network provider on the shadow LocationManager. They then feed
 * locations with simulateLocation and idle the main looper so the listeners run.
 */
package ru.s8.price

import accessibility.screen.AccessibilityServiceTracker
import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.webview.ApiTarget
import backend.BackendStandIn
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The main screen with the price service off and no location permission: the status asks for the
 * service, the home map for the permission; once connected unpaid, the status asks for payment; the
 * referral entry checks its input, and the map keeps its state across a save.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsWithTheServiceOffAndGuidesToItsSetup() {
        // setup() takes the activity through create, start and resume, so the first assertions see
        // the screen as first shown.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.status_permission_missing), activity.tvStatus.text.toString())
        assertEquals(View.VISIBLE, activity.cardStatus.visibility)
        assertEquals("Эконом", activity.autoMinTariff.text.toString())
        // The full UI drops the support item.
        assertEquals(2, activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.size())
        assertEquals(
            activity.getString(R.string.home_map_permission_needed),
            activity.findViewById<TextView>(R.id.home_map_status).text.toString(),
        )

        // Clicking apply with the code field empty yields the enter-code prompt.
        activity.findViewById<Button>(R.id.btnReferralApply).performClick()
        assertEquals("Введите код", activity.tvReferralApplyResult.text.toString())
        activity.findViewById<Button>(R.id.btnWelcome).performClick()
        assertEquals(View.VISIBLE, activity.layoutEnterCode.visibility)

        // nextStartedActivity takes the setup button's intent from the shadow's queue of started
        // activities.
        activity.findViewById<View>(R.id.btnSetup).performClick()
        assertEquals(PermissionsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // Connected and signed in at the stand-in, which keeps the account unpaid: the status row asks for payment.
        val server = BackendStandIn().start()
        ApiTarget.server = server.url
        testsupport.signIn("code-main")
        // Marks the app's accessibility service as enabled in secure settings. After this,
        // together with fine location and the tracker's connected mark, the status moves past
        // setup.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "ru.s8.price/ru.landador.service.YandexProAccessibilityService")
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        AccessibilityServiceTracker.markConnected(activity, "session")
        // Pausing and resuming makes the activity show the new service, permission and sign-in
        // state. Before this, the status still shows the setup prompt.
        controller.pause().resume()
        // The payment prompt follows the backend's reply, so the test waits until pendingAlert
        // turns true before reading the status text.
        testsupport.waitUntil(250) { activity.pendingAlert }
        assertEquals(activity.getString(R.string.action_hint_paybtn), activity.tvStatus.text.toString())
        assertTrue(activity.tvStatus.isShown)
        assertEquals(View.GONE, activity.cardStatus.visibility)
        // ApiTarget.server is shared by every test in the process. It is reset once the server
        // closes so later tests do not use a closed address.
        server.close()
        ApiTarget.server = null

        val saved = Bundle()
        controller.saveInstanceState(saved)
        // The map view writes this flag into the saved bundle, so its state is saved along with
        // the activity's.
        assertTrue(saved.getBoolean("maplibre_savedState"))
        controller.pause().stop().destroy()
    }

    @Test
    fun withoutARecentFixTheCityWaitsForOneFreshNetworkFix() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // getRecentLocation suspends, so it runs in async on the activity's scope. Reading it with
        // getCompleted is why the class opts into the experimental coroutines API.
        val fix = activity.lifecycleScope.async { activity.getRecentLocation() }
        shadowOf(Looper.getMainLooper()).idle()
        // No location has been delivered yet, so the call is still suspended after idling.
        assertTrue(fix.isActive)
        shadowOf(manager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 55.79; longitude = 49.12 })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(55.79, fix.getCompleted()!!.latitude, 0.0)
    }

    @Test
    fun afterTheMapIsReadyANewFixMovesTheCamera() {
        testsupport.bindRoomInvalidationService()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(manager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            // The location carries the current elapsed-realtime stamp and a 10 m accuracy, so its
            // age is near zero when the activity receives it.
            latitude = 55.79; longitude = 49.12; accuracy = 10f; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        shadowOf(Looper.getMainLooper()).idle()
        // Each !! also asserts that the map helper and its map exist by the time the location
        // arrives.
        assertEquals(55.79, activity.mapHelper!!.map!!.cameraPosition.target!!.latitude, 0.0)
    }
}
