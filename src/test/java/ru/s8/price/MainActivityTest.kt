package ru.s8.price

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The main screen with the price service off and no location permission: the status asks for the
 * service, the home map for the permission, the referral entry checks its input, and the map keeps
 * its state across a save.
 * Waits here until YandexProAccessibilityService and AccessibilityServiceTracker (issue 8),
 * YandexWebViewRouter (issue 7), HealthEvents, PushBridgeProvider and UpdatePrompter (issue 11) and
 * BackendAdapter, CallbackRunnable (issue 3) are in the build.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsWithTheServiceOffAndGuidesToItsSetup() {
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

        activity.findViewById<Button>(R.id.btnReferralApply).performClick()
        assertEquals("Введите код", activity.tvReferralApplyResult.text.toString())
        activity.findViewById<Button>(R.id.btnWelcome).performClick()
        assertEquals(View.VISIBLE, activity.layoutEnterCode.visibility)

        activity.findViewById<View>(R.id.btnSetup).performClick()
        assertEquals(PermissionsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        val saved = Bundle()
        controller.saveInstanceState(saved)
        assertTrue(saved.getBoolean("maplibre_savedState"))
        controller.pause().stop().destroy()
    }
}
