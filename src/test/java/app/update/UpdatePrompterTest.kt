/*
 * Drives UpdatePrompter.checkForUpdates on a Robolectric activity. The store's published release
 * is set through RuStoreAppUpdateManager.published, and the backend's update record through a
 * local BackendStandIn server. An optional update is offered once, as a snackbar whose action
 * opens a cancelable dialog. A critical one, flagged by the backend for the version the store
 * publishes, opens a dialog that cannot be cancelled. Manual checks also report up-to-date or
 * unavailable as toasts.
 */
package app.update

import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import java.time.Duration
import androidx.appcompat.app.AppCompatActivity
import app.webview.ApiTarget
import backend.BackendStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.rustore.sdk.appupdate.manager.RuStoreAppUpdateManager

/** The update check MainActivity runs on resume, with the store stand-in and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class UpdatePrompterTest {

    private val server = BackendStandIn().start()
    /**
     * setup takes the activity through its lifecycle to resumed, so its content view exists for
     * snackbars and dialogs.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * check waits on this job's children, so every coroutine launched in scope is tracked.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    @Before
    fun setUp() {
        ApiTarget.server = server.url
        server.accounts["t-1"] = BackendStandIn.Account("u1", "driver-u1")
        activity.getSharedPreferences("s8_auth", 0).edit().putString("access_token", "t-1").commit()
        // shown remembers past offers across checks and would suppress offers made in later tests.
        UpdatePrompter.shown.clear()
    }

    @After
    fun tearDown() {
        server.close()
        ApiTarget.server = null
        // published is static and is reset for the next test.
        RuStoreAppUpdateManager.published = null
    }

    /** The RuStore app is on the device and publishes [versionCode] (none when null). */
    private fun store(versionCode: Long?) {
        // With a package named ru.vk.store installed, the store app counts as present.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "ru.vk.store" })
        RuStoreAppUpdateManager.published = versionCode?.let { RuStoreAppUpdateManager.Release(it, "2.3.0", "store notes") }
    }

    /** Runs one check and waits for the backend call and the main thread to finish. */
    private fun check(manual: Boolean) {
        UpdatePrompter.checkForUpdates(activity, scope, manual)
        val deadline = System.currentTimeMillis() + 10_000
        // The main looper is idled inside the loop so that work posted back to the main thread
        // runs. The loop ends when no child of job is active or after 10 s, and the final idle
        // runs whatever the last child posted.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (job.children.any { it.isActive } && System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Collects the text of every TextView in the tree, depth first, so snackbar text can be found
     * under the content view.
     */
    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.text?.toString())

    @Test
    fun optionalUpdateIsOfferedOnceInASnackbarWhoseActionOpensTheDialog() {
        store(107)
        // The backend's word is for another version, so its critical flag does not apply.
        server.update = JSONObject().put("versionCode", 106).put("critical", true)
        check(false)
        val content = activity.findViewById<View>(android.R.id.content)!!
        // Counts the texts that equal the resource string formatted with the store's version name
        // 2.3.0.
        val offers = { texts(content).count { it == activity.getString(2131886681, "2.3.0") } }
        assertEquals(1, offers())
        assertNull(ShadowDialog.getLatestDialog())
        // No dialog exists until the snackbar action is clicked.
        content.findViewById<View>(com.google.android.material.R.id.snackbar_action)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(shadowOf(dialog).isCancelable)
        dialog.dismiss()
        // The main looper is advanced five seconds so its delayed work runs; the count of 0 after
        // the next check shows that no second offer was made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        check(false)
        assertEquals(0, offers())
    }

    @Test
    fun theInstalledVersionIsNoUpdateAndTheNextOneIs() {
        store(106)
        check(true)
        // With 106 published the manual check reports no update, while 107 below is offered, so
        // the comparison is against the installed version code.
        assertEquals(activity.getString(2131886688), ShadowToast.getTextOfLatestToast())
        store(107)
        check(false)
        assertTrue(texts(activity.findViewById(android.R.id.content)!!).contains(activity.getString(2131886681, "2.3.0")))
    }

    @Test
    fun criticalUpdateIsShownInADialogThatCannotBePutOff() {
        store(107)
        // The versionCode matches the store's 107, so the backend's critical flag and changelog
        // apply, and the message shows the backend notes rather than the store's.
        server.update = JSONObject().put("versionCode", 107).put("critical", true).put("changelog", "backend notes")
        check(false)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals("backend notes", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun upToDateIsToldOnlyForAManualCheck() {
        store(null)
        check(false)
        // An automatic check with nothing published shows no toast, while a manual one does.
        assertEquals(0, ShadowToast.shownToastCount())
        check(true)
        assertEquals(activity.getString(2131886688), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedCheckShowsTheLongUnavailableMessage() {
        // The RuStore app is not installed, so the store cannot be asked.
        check(true)
        // The failed manual check shows its message as a long toast.
        assertEquals(activity.getString(2131886689), ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
    }
}
