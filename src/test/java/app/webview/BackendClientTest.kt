package app.webview

import testsupport.signIn
import android.content.Context
import app.format.PriceFormatter
import app.orderhistory.OrderHistoryRecord
import app.sync.OrderSyncApi
import backend.BackendStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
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
    private val server = BackendStandIn().start()

    @Before
    fun pointAtStandIn() {
        ApiTarget.server = server.url
        S8Api.clear()
        ProfileCache.clear()
    }

    @After
    fun stop() {
        server.close()
        ApiTarget.server = null
    }

    @Test
    fun configIsFetchedCachedEncryptedAndReadBack() {
        signIn("code-1")
        assertEquals("standin-1", S8Api.fetchConfig(ctx)?.configVersion)
        val active = File(ctx.noBackupFilesDir, "s8-config-cache/active.json").readText()
        assertFalse(active.contains("standin-1"))
        assertEquals("standin-1", ConfigCache.loadConfig(ctx)?.configVersion)
        assertEquals("file_active", ConfigCache.configSource)
    }

    @Test
    fun bootstrapConfigIsUsedWhenServerIsDown() {
        signIn("code-1")
        server.close()
        assertEquals("bootstrap-1", S8Api.fetchConfig(ctx)?.configVersion)
        assertEquals("bundled_bootstrap", ConfigCache.configSource)
    }

    @Test
    fun sessionIsActiveOnlyForAnIssuedToken() = runBlocking {
        assertTrue(S8Api.checkStatus(signIn("code-1")))
        assertFalse(S8Api.checkStatus("never-issued"))
    }

    @Test
    fun licenceRequestIsRefusedWithTheMappedReason() {
        val request = S8Api.addAppHeaders(
            Request.Builder().url("https://api.pricing-app.example/v1/license/activate")
                .post("{}".toRequestBody(S8Api.JSON_MEDIA_TYPE)), ctx
        ).build()
        val result = S8Api.executeLicenseRequest(request)
        assertEquals("error", result.status)
        assertEquals(ErrorKind.HTTP_ERROR, result.outcome)
        assertEquals(PriceFormatter.describeHttpError(403, "license_refused"), result.reason)
    }

    @Test
    fun subscriptionStaysUnpaidAfterAPaymentIsStarted() = runBlocking {
        signIn("code-1")
        assertFalse(S8Api.runOnIo(ctx)!!.isActive)
        val status = SubscriptionApi.getStatus("weekly") as SubscriptionResult.Success
        assertEquals("350", status.data.priceRub)
        assertTrue(PaymentCreator(ctx, "weekly", null).invoke(this)!!.paymentUrl.startsWith(server.url))
        assertEquals("pending", PriceApi.runOnIo(ctx)!!.single().status)
        assertFalse((SubscriptionApi.pollStatus(1) as SubscriptionResult.Success).data.isActive)
    }

    @Test
    fun subscriptionCallsWithoutTokenAndUnknownPlanFail() = runBlocking {
        assertEquals("no_token", (SubscriptionApi.activateTrial() as SubscriptionResult.Failure).reason)
        signIn("code-1")
        assertEquals("invalid_type", PaymentCreator(ctx, "yearly", null).invoke(this)!!.reason)
        assertEquals("trial_already_used", (SubscriptionApi.activateTrial() as SubscriptionResult.Failure).reason)
    }

    @Test
    fun predictionAndFactAreStoredByTheServer() {
        signIn("code-1")
        val record = OrderHistoryRecord(orderFingerprint = "fp-1", routeKey = "a|b", predictedPrice = 420)
        assertTrue(OrderSyncApi.sendPrediction(ctx, record))
        assertTrue(OrderSyncApi.sendFact(ctx, record.copy(actualPrice = 450)))
        val stored = server.orders.values.single()
        assertEquals(450, stored.getInt("actual_price"))
        assertEquals(S8Api.getDeviceId(ctx), stored.getString("device_id"))
        assertEquals(2, server.uploads.get())
    }

    @Test
    fun factWithoutPredictionOrTokenIsNotSent() {
        val record = OrderHistoryRecord(orderFingerprint = "fp-2", routeKey = "a|b")
        assertFalse(OrderSyncApi.sendPrediction(ctx, record))
        signIn("code-1")
        assertFalse(OrderSyncApi.sendFact(ctx, record))
    }

    @Test
    fun referralCodeIsAppliedOnceThenRefused() {
        val friendCode = S8Api.fetchReferral(ctx, signIn("friend"))!!.code
        assertEquals("self", S8Api.applyReferral(ctx, friendCode).reason)
        signIn("driver")
        assertEquals("ok", S8Api.applyReferral(ctx, friendCode).status)
        assertEquals("already_applied", S8Api.applyReferral(ctx, friendCode).reason)
        assertEquals("invalid_code", S8Api.applyReferral(ctx, "NOPE").reason)
        assertEquals(1, S8Api.fetchReferral(ctx, signIn("friend"))!!.invitedCount)
    }

    @Test
    fun exchangeWithoutVerifierGivesNoToken() {
        assertNull(OAuthExchange(ctx, "code-1", "").exchange())
    }

    @Test
    fun profileIsFetchedOnceAndClearedOnSignOut() {
        signIn("code-1")
        val profile = YandexProfileFetcher.fetchProfile(ctx)!!
        server.close()
        assertEquals(profile, YandexProfileFetcher.fetchProfile(ctx))
        ProfileCache.clear()
        assertNull(YandexProfileFetcher.fetchProfile(ctx))
    }

    @Test
    fun proofSessionIsProvisionedOnceAndDroppedWhenRefused() {
        val token = signIn("code-1")
        DeviceAuth.checkCredentials(ctx, token, S8Api.getDeviceId(ctx), null, ApiTarget.API)
        val session = SessionStore.proofSession(ApiTarget.API)!!
        DeviceAuth.checkCredentials(ctx, token, S8Api.getDeviceId(ctx), null, ApiTarget.API)
        assertEquals(setOf(session), server.proofSessions)
        val refused = Request.Builder().url(server.url).header("X-S8-Proof-Session", session).build()
        DeviceAuth.handleUnauthorized(ctx, refused, 401, "device_proof_invalid")
        assertNull(SessionStore.proofSession(ApiTarget.API))
    }

    @Test
    fun offlineSessionIsKeptUntilCleared() {
        signIn("code-1")
        val keys = java.security.KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val pem = "-----BEGIN PUBLIC KEY-----\n" +
            java.util.Base64.getMimeEncoder().encodeToString(keys.public.encoded) + "\n-----END PUBLIC KEY-----"
        val first = Y3SessionStore.get(ctx, pem)
        assertNotNull(first)
        assertEquals(first, Y3SessionStore.get(ctx, pem))
        Y3SessionStore.clear()
        assertNotEquals(first!!.sessionId, Y3SessionStore.get(ctx, pem)!!.sessionId)
    }
}
