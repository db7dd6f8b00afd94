/*
 * Drives SubscriptionActivity under Robolectric against a BackendStandIn server, checking the plan
 * purchase, the trial and promo refusals, the return from the payment page and the Kazakhstan
 * contacts card. Each test signs in through that server first, so the activity's requests carry a
 * token. The test then clicks views and runs the main looper until the asynchronous answer reaches
 * the UI. After each test the server is closed and ApiTarget cleared.
 */
package ru.s8.price

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.pricing.CityContextStore
import app.webview.ApiTarget
import backend.BackendStandIn
import com.google.android.material.textfield.TextInputEditText
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The subscription screen against the backend stand-in, whose payments never complete.
 */
@RunWith(RobolectricTestRunner::class)
class SubscriptionActivityTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val server = BackendStandIn().start()

    @Before
    fun signIn() {
        // This must be set before signIn, because the OAuth exchange goes to whatever server
        // ApiTarget names.
        ApiTarget.server = server.url
        // BackendStandIn derives the account uid from a SHA-256 of the code, so "code-1" signs in
        // the same account every time.
        testsupport.signIn("code-1")
        app.webview.S8Api.getAccessToken(ctx)
    }

    @After
    fun stop() {
        server.close()
        // Cleared so that a later test never reaches this closed port.
        ApiTarget.server = null
    }

    /** Runs the main looper, its delays included, until [condition] holds. */
    private fun waitUntil(condition: () -> Boolean) {
        // Each round advances the looper clock by 1 s, which fires delayed retries, and sleeps 20
        // ms of real time so the HTTP threads can answer. That gives at most 300 rounds.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met")
    }

    /**
     * A null intent gives a plain launch; setup() takes the activity through create, start and
     * resume.
     */
    private fun start(intent: Intent? = null) =
        Robolectric.buildActivity(SubscriptionActivity::class.java, intent).setup().get()

    @Test
    fun planIsConfirmedThenItsPaymentPageOpens() {
        val activity = start()
        activity.btnWeekly.performClick()
        // Tapping the weekly plan first shows a confirmation dialog; its positive button confirms
        // the plan.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        // createPayment answers with the url "<server>/pay/<id>", which the activity opens as an
        // ACTION_VIEW.
        assertTrue(page.dataString!!.startsWith(server.url + "/pay/"))
        assertEquals(activity.getString(R.string.sub_payment_page_opened), activity.tvSubStatus.text)
        // Exactly one pending payment is recorded, so confirming the plan created a single
        // payment.
        assertEquals(1, server.payments.size)
    }

    @Test
    fun trialAndUnknownPromoAreRefused() {
        val activity = start()
        activity.btnTrial.performClick()
        // The server refuses the trial with 403 while its trial field is null. The request is
        // finished once the status shows and the button is enabled again.
        waitUntil { activity.tvSubStatus.isShown && activity.btnTrial.isEnabled }
        assertEquals("Пробный период уже использован на этом устройстве или аккаунте.", activity.tvSubStatus.text)
        activity.findViewById<TextInputEditText>(R.id.promoCodeInput).setText("NOPE")
        activity.findViewById<View>(R.id.btnPromoApply).performClick()
        val result = activity.findViewById<android.widget.TextView>(R.id.tvPromoResult)
        waitUntil { result.visibility == View.VISIBLE }
        assertEquals("Код не найден", result.text)
    }

    @Test
    fun aTrialAnsweredInactiveSaysSoAndFreesTheButtons() {
        // The answer is "ok", but the subscription status is "none", so the trial succeeds without
        // granting access.
        server.trial = JSONObject().put("status", "ok").put("subscription", JSONObject().put("status", "none"))
        val activity = start()
        activity.btnTrial.performClick()
        waitUntil { activity.progressIndicator.visibility == View.GONE }
        assertEquals("Пробный период не активирован", activity.tvSubStatus.text)
        assertTrue(activity.tvSubStatus.isShown && activity.btnTrial.isEnabled && activity.btnWeekly.isEnabled)
    }

    @Test
    fun paymentReturnPollsAndAnUnpaidAccountIsNotActivated() {
        // The pay callback link puts the activity straight into its waiting state, which is
        // checked synchronously right after setup.
        val activity = start(Intent(Intent.ACTION_VIEW, Uri.parse("ru.s8.price://pay/callback")))
        assertEquals(activity.getString(R.string.sub_payment_waiting), activity.tvSubStatus.text)
        waitUntil { activity.progressIndicator.visibility == View.GONE }
        // The server status stays "none", so polling ends with this message and the activity stays
        // open.
        assertEquals("Статус оплаты обновится автоматически после подтверждения", activity.tvSubStatus.text)
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun kazakhstanGetsTheContactsInsteadOfPlans() {
        // The "kz" country is saved before the activity starts, so it is read at creation.
        CityContextStore.saveCityContext(
            ctx, CityContextStore.createCityContext("Алматы", "Алматы", 43.2, 76.8, 10f, 1L, "test", "kz")
        )
        val activity = start()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cardKazakhstanPayment).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cardWeekly).visibility)
        activity.findViewById<View>(R.id.btnKazakhstanTelegram).performClick()
        // The Telegram button starts a view intent whose host is t.me.
        assertEquals("t.me", shadowOf(activity).nextStartedActivity.data!!.host)
    }
}
