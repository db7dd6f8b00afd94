/*
 * Opens the profile screen against a BackendStandIn server that each test instance starts when it
 * is constructed and closes after its test. Before each test, ApiTarget is pointed at that server
 * and ProfileCache is cleared, so no profile from an earlier test is shown. The post helper lets a
 * test create backend records, such as a payment, before the activity loads them. The screen's
 * loads finish asynchronously, so assertions wait on visible state through waitUntil.
 */
package ru.s8.price

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.webview.ApiTarget
import app.webview.ProfileCache
import backend.BackendStandIn
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The profile screen against the backend stand-in: account, unpaid subscription, payment history,
 * renew and sign-out.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val server = BackendStandIn().start()

    /**
     * Sends the JSON body with an OAuth authorization header and runs the call synchronously on
     * the test thread. It parses the reply body as JSON. use closes the response, and a missing
     * body fails the test through !!.
     */
    private fun post(path: String, token: String, body: JSONObject): JSONObject {
        val request = Request.Builder().url(server.url + path).post(body.toString().toRequestBody())
        request.header("Authorization", "OAuth $token")
        return OkHttpClient().newCall(request.build()).execute().use { JSONObject(it.body!!.string()) }
    }

    @Before
    fun pointAtStandIn() {
        ApiTarget.server = server.url
        // ProfileCache outlives any one activity, so it is cleared before each test.
        ProfileCache.clear()
    }

    @After
    fun stop() {
        server.close()
        ApiTarget.server = null
    }

    private fun waitUntil(condition: () -> Boolean) = testsupport.waitUntil(1000, condition)

    @Test
    fun showsAccountUnpaidSubscriptionAndPayments() {
        // A weekly payment is created for the signed-in account. This gives one payment row while
        // the subscription stays inactive.
        post("/v1/payments/create", testsupport.signIn("code-1"), JSONObject().put("plan", "weekly"))
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // The progress bar counts the subscription and payments loads; the account loads beside them.
        waitUntil { activity.progressBar.visibility == View.GONE && activity.tvAccountEmail.text != activity.getString(R.string.account_loading) }
        assertEquals("driver-", activity.tvAccountEmail.text.toString().take(7))
        assertEquals(activity.getString(R.string.sub_inactive), activity.tvSubStatus.text)
        assertEquals(View.VISIBLE, activity.btnRenew.visibility)
        val rows = activity.findViewById<RecyclerView>(R.id.rvPayments)
        assertEquals(1, rows.adapter!!.itemCount)
        assertEquals(View.GONE, activity.tvNoPayments.visibility)
        // The account is kept for the subscription screen's payment id.
        val stored = ctx.getSharedPreferences("s8_yandex_profile", Context.MODE_PRIVATE).getString("profile_json", null)!!
        // The uid on screen, less its "ID: " prefix, must equal the uid in the stored profile
        // JSON.
        assertEquals(JSONObject(stored).getString("uid"), activity.tvAccountUid.text.removePrefix("ID: ").toString())

        activity.btnRenew.performClick()
        val renew = shadowOf(activity).nextStartedActivity
        assertEquals(SubscriptionActivity::class.java.name, renew.component!!.className)
        // With no active subscription, the renew intent carries no current expiry.
        assertFalse(renew.hasExtra("current_expires_at"))
    }

    @Test
    fun withoutTokenTheCardsShowTheirFailures() {
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        waitUntil { activity.progressBar.visibility == View.GONE }
        // No token was stored, so each card shows its error or empty state.
        assertEquals(activity.getString(R.string.account_error), activity.tvAccountEmail.text)
        assertEquals(activity.getString(R.string.profile_sub_none), activity.tvSubStatus.text)
        assertEquals(View.VISIBLE, activity.tvNoPayments.visibility)
    }

    @Test
    fun logoutClearsTheSessionAndOpensLogin() {
        testsupport.signIn("code-1")
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btnLogout).performClick()
        assertNull(ctx.getSharedPreferences("s8_auth", Context.MODE_PRIVATE).getString("access_token", null))
        val login = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The flags are compared exactly: the login intent has these two flags and no others, so
        // the task is cleared behind it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
    }
}
