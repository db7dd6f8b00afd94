/*
 * Exercises the backend client objects against a BackendStandIn server, signing in through
 * testsupport.signIn with an OAuth code before any call that needs a session. Before each test,
 * ApiTarget.server is pointed at the server's URL and the cached S8Api and ProfileCache state is
 * cleared. After each test, the server is closed and the target reset. Several tests close the
 * server partway through, so the later call must answer from a cache or bundled data.
 */
package app.webview

import testsupport.signIn
import android.content.Context
import app.orderhistory.OrderHistoryRecord
import app.sync.OrderSyncApi
import backend.BackendStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.s8.price.SubscriptionApi
import ru.s8.price.SubscriptionResult

/** The backend client against the backend stand-in, signed in through the OAuth code exchange. */
@RunWith(RobolectricTestRunner::class)
class BackendClientTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit 4 builds a new instance for every test, so each test starts its own server and closes
     * it in stop.
     */
    private val server = BackendStandIn().start()

    @Before
    fun pointAtStandIn() {
        ApiTarget.server = server.url
        // Both are process-wide objects, so state left by an earlier test would otherwise carry
        // over.
        S8Api.clear()
        ProfileCache.clear()
    }

    @After
    fun stop() {
        server.close()
        // ApiTarget is shared by every test class in the process, so the closed server's URL must
        // not stay set.
        ApiTarget.server = null
    }

    @Test
    fun configIsFetchedCachedEncryptedAndReadBack() {
        signIn("code-1")
        assertEquals("standin-1", S8Api.fetchConfig(ctx)?.configVersion)
        val active = File(ctx.noBackupFilesDir, "s8-config-cache/active.json").readText()
        // The version string is absent from the file on disk, so the cache does not store the
        // config as plain JSON.
        assertFalse(active.contains("standin-1"))
        assertEquals("standin-1", ConfigCache.loadConfig(ctx)?.configVersion)
        assertEquals("file_active", ConfigCache.configSource)
    }

    @Test
    fun configRegexWithALiteralBackslashComesBackFromTheCache() {
        // A config writes a regex's backslashes doubled; this one matches the \" of JSON held in a JS string.
        val config = ConfigCache.parseConfig(JSONObject(File("stubs/backend/config.json").readText()).put("distance_regex", """\\\\"value\\\\":(\\d+)""").toString())
        // The same regex must come back after a save and load round trip.
        assertTrue(ConfigCache.saveConfig(ctx, config))
        assertEquals(config.distanceRegex, ConfigCache.loadConfig(ctx)?.distanceRegex)
    }

    @Test
    fun bootstrapConfigIsUsedWhenServerIsDown() {
        signIn("code-1")
        // With the server gone after sign-in, the fetch has to fall back to the bundled bootstrap
        // config.
        server.close()
        assertEquals("bootstrap-1", S8Api.fetchConfig(ctx)?.configVersion)
        assertEquals("bundled_bootstrap", ConfigCache.configSource)
    }

    @Test
    fun sessionIsActiveOnlyForAnIssuedToken() = runBlocking {
        assertTrue(S8Api.checkStatus(signIn("code-1")))
        // The server never issued this token, so the status check must fail.
        assertFalse(S8Api.checkStatus("never-issued"))
    }

    @Test
    fun subscriptionStaysUnpaidAfterAPaymentIsStarted() = runBlocking {
        signIn("code-1")
        // A fresh sign-in has no paid subscription.
        assertFalse(S8Api.runOnIo(ctx)!!.isActive)
        val status = SubscriptionApi.getStatus("weekly") as SubscriptionResult.Success
        assertEquals("350", status.data.priceRub)
        assertTrue(PaymentCreator(ctx, "weekly", null).invoke(this)!!.paymentUrl.startsWith(server.url))
        // The payment is only started, never completed, so it stays pending and the poll below
        // still reports inactive.
        assertEquals("pending", PriceApi.fetchPaymentHistory(ctx)!!.single().status)
        assertFalse((SubscriptionApi.pollStatus(1) as SubscriptionResult.Success).data.isActive)
    }

    @Test
    fun subscriptionCallsWithoutTokenAndUnknownPlanFail() = runBlocking {
        // No sign-in yet, so the trial call fails before reaching the server.
        assertEquals("no_token", (SubscriptionApi.activateTrial() as SubscriptionResult.Failure).reason)
        signIn("code-1")
        assertEquals("invalid_type", PaymentCreator(ctx, "yearly", null).invoke(this)!!.reason)
        // The signed-in account is reported as having already used its trial.
        assertEquals("trial_already_used", (SubscriptionApi.activateTrial() as SubscriptionResult.Failure).reason)
    }

    @Test
    fun predictionAndFactAreStoredByTheServer() {
        signIn("code-1")
        val record = OrderHistoryRecord(orderFingerprint = "fp-1", routeKey = "a|b", predictedPrice = 420)
        assertTrue(OrderSyncApi.sendPrediction(ctx, record))
        assertTrue(OrderSyncApi.sendFact(ctx, record.copy(actualPrice = 450)))
        // A single stored order shows the fact updated the prediction's entry instead of adding
        // one, while the upload counter still counts both sends.
        val stored = server.orders.values.single()
        assertEquals(450, stored.getInt("actual_price"))
        assertEquals(S8Api.getDeviceId(ctx), stored.getString("device_id"))
        assertEquals(2, server.uploads.get())
    }

    @Test
    fun factWithoutPredictionOrTokenIsNotSent() {
        val record = OrderHistoryRecord(orderFingerprint = "fp-2", routeKey = "a|b")
        // Without a session the prediction is refused.
        assertFalse(OrderSyncApi.sendPrediction(ctx, record))
        signIn("code-1")
        // The record carries no predicted price, so even with a token the fact is not sent.
        assertFalse(OrderSyncApi.sendFact(ctx, record))
    }

    @Test
    fun referralCodeIsAppliedAndCountedForItsOwner() {
        val friendCode = S8Api.fetchReferral(ctx, signIn("friend"))!!.code
        signIn("driver")
        assertEquals("ok", S8Api.applyReferral(ctx, friendCode).status)
        // Signing back in as the friend shows the driver counted once.
        assertEquals(1, S8Api.fetchReferral(ctx, signIn("friend"))!!.invitedCount)
    }

    @Test
    fun profileIsFetchedOnceAndClearedOnSignOut() {
        signIn("code-1")
        val profile = YandexProfileFetcher.fetchProfile(ctx)!!
        server.close()
        // The server is closed, so an equal profile can only come from ProfileCache.
        assertEquals(profile, YandexProfileFetcher.fetchProfile(ctx))
        ProfileCache.clear()
        assertNull(YandexProfileFetcher.fetchProfile(ctx))
    }
}
