/*
 * Clicks each button of the permissions wizard in turn. For most buttons it reads the started
 * intent from the shadow activity's queue; for location it reads the runtime permission request.
 */
package ru.s8.price

import android.Manifest
import android.provider.Settings
import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The permissions wizard with the price service not running: each button opens its settings screen
 * or asks for its permission, and the all-granted card stays hidden.
 */
@RunWith(RobolectricTestRunner::class)
class PermissionsActivityTest {

    @Test
    fun eachButtonLeadsToItsPermission() {
        Robolectric.buildActivity(PermissionsActivity::class.java).setup().use {
            val activity = it.get()
            // Each call clicks and then takes the next started intent off the queue, so the
            // assertions must follow the order of the clicks.
            fun clickAndNext(id: Int) = activity.findViewById<Button>(id).performClick().let { shadowOf(activity).nextStartedActivity }
            assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, clickAndNext(R.id.btn_accessibility).action)
            // The overlay button's intent carries the app's package as its data URI.
            assertEquals("package:ru.s8.price", clickAndNext(R.id.btn_overlay).dataString)
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, clickAndNext(R.id.btn_battery).action)
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, clickAndNext(R.id.btn_restricted_settings).action)
            activity.findViewById<Button>(R.id.btn_location).performClick()
            assertEquals(
                listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                shadowOf(activity).lastRequestedPermission.requestedPermissions.toList(),
            )
            assertEquals(View.GONE, activity.findViewById<View>(R.id.card_all_granted).visibility)
        }
    }
}
