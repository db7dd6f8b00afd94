/*
 * Works against the settings screen and the "yareader_prefs" file it stores into. The first test
 * types into the threshold fields, then writes odd values straight into the preferences and reads
 * them back through loadThresholds. The second plants a log line before SplashActivity starts and
 * follows the log export to the shared file. The third picks a currency label and waits for its
 * stored code.
 */
package ru.s8.price

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import app.pricing.FileLogger
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The overlay's price thresholds as the settings screen keeps them, the display currency, and the
 * diagnostics export.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsThresholdsTest {

    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("yareader_prefs", Context.MODE_PRIVATE)

    @Test
    fun typedThresholdsAreSavedAndReadBackWithDefaultsForUnusableOnes() {
        Robolectric.buildActivity(SettingsActivity::class.java).setup().use {
            val fields = listOf(R.id.greenKmEdit, R.id.redKmEdit, R.id.greenHourEdit, R.id.redHourEdit)
            // With nothing stored, the four fields start at 35, 25, 900 and 650.
            assertEquals(listOf("35", "25", "900", "650"), fields.map { id -> it.get().findViewById<TextInputEditText>(id).text.toString() })
            it.get().findViewById<TextInputEditText>(R.id.greenKmEdit).setText("42.5")
            // Text that is no number keeps the stored value.
            it.get().findViewById<TextInputEditText>(R.id.greenKmEdit).setText("abc")
        }
        // 42.5 survives the later "abc", and as a float it reads back exactly.
        assertEquals(42.5f, prefs.getFloat("threshold_green_rub_per_km", 0f))
        // commit writes at once, so loadThresholds sees these values.
        prefs.edit().putFloat("threshold_red_rub_per_km", -1f).putFloat("threshold_green_rub_per_hour", 0f).commit()
        val thresholds = SettingsActivity.loadThresholds(RuntimeEnvironment.getApplication())
        assertEquals(42.5, thresholds.greenKm, 1e-9)
        // The stored -1 gives way to the default 25, while the stored 0 for greenHour is kept as
        // 0.0.
        assertEquals(25.0, thresholds.redKm, 1e-9)
        assertEquals(0.0, thresholds.greenHour, 1e-9)
        // redHour was never stored, so it reads as its default 650.
        assertEquals(650.0, thresholds.redHour, 1e-9)
    }

    @Test
    fun theDiagnosticsReportIsSharedThroughTheFileProviderWithThePersistentLog() {
        // A line an earlier run of the app logged, then the launcher starts this run's log.
        val app = RuntimeEnvironment.getApplication()
        File(app.filesDir, FileLogger.FILE_NAME).writeText("12-16 10:00:00.000 D/Earlier: logged by an earlier run\n")
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        Robolectric.buildActivity(SettingsActivity::class.java).setup().use {
            val activity = it.get()
            testsupport.resetFileProviderRoots()
            activity.findViewById<Button>(R.id.sendLogButton).performClick()
            // The report is written off the main thread, then shared on it.
            var chooser: Intent? = null
            testsupport.waitUntil(500) { shadowOf(activity).nextStartedActivity?.also { chooser = it } != null }
            // The captured intent is the chooser, and the share intent sits inside it as
            // EXTRA_INTENT.
            val share = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals("ru.s8.price.fileprovider", uri.authority)
            assertTrue(uri.path!!.startsWith("/logs/s8log-"))
            // The URI path, without its leading slash, is resolved under the external files
            // directory to read the report file.
            val report = File(activity.getExternalFilesDir(null), uri.path!!.removePrefix("/")).readText()
            // The report holds the earlier run's line, so the export includes the log that existed
            // before SplashActivity started.
            assertTrue(report.contains("D/Earlier: logged by an earlier run"))
        }
    }

    @Test
    fun pickingTheTengeLabelStoresKztAndTheLabelShowsIt() {
        Robolectric.buildActivity(SettingsActivity::class.java).setup().use {
            val spinner = it.get().findViewById<Spinner>(R.id.currencySpinner)
            // The position is found by its label, so the test does not depend on the spinner's
            // item order.
            spinner.setSelection((0 until spinner.count).first { i -> spinner.getItemAtPosition(i) == "Тенге" })
            // The code is stored only after the selection listener runs, so the test waits for it.
            testsupport.waitUntil(50) { prefs.getString("display_currency", null) == "KZT" }
            assertEquals("KZT · ₸", it.get().findViewById<TextView>(R.id.currencyLabel).text.toString())
        }
    }
}
