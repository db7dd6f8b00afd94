/*
 * Runs the RuStore push token flow against a local BackendStandIn server. syncBridge fetches a
 * token and saves it under rustore_token, then registers it with the backend using the stored
 * access token. Once the backend accepts it, the token is also saved as rustore_registered_token.
 * Failures are written to the FileLogger buffer as push_error lines.
 */
package app.push.rustore

import android.content.Context
import app.pricing.FileLogger
import app.webview.ApiTarget
import backend.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.s8.price.push.RuStorePushBridge

/** The RuStore push token sync as MainActivity starts it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class PushTokenSyncTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance for each test, so each test gets its own started server, which
     * stop closes.
     */
    private val server = BackendStandIn().start()
    private val push = ctx.getSharedPreferences("s8_push", Context.MODE_PRIVATE)

    @Before
    fun pointAtStandIn() {
        ApiTarget.server = server.url
    }

    @After
    fun stop() {
        server.close()
        ApiTarget.server = null
    }

    private fun signIn() {
        server.accounts["t-1"] = BackendStandIn.Account("u1", "driver-u1")
        ctx.getSharedPreferences("s8_auth", Context.MODE_PRIVATE).edit().putString("access_token", "t-1").commit()
    }

    /**
     * Registration finishes asynchronously, so the condition is polled every 20 ms for up to 10 s;
     * the final assert fails if the deadline passed first.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(condition())
    }

    @Test
    fun tokenIsFetchedSavedAndRegisteredWithTheBackend() {
        signIn()
        PushBridgeProvider.syncBridge(ctx)
        // The token is read without waiting, so it is saved before syncBridge returns; only the
        // registration is awaited.
        val token = push.getString("rustore_token", null)!!
        await { push.getString("rustore_registered_token", null) == token }
        assertEquals(listOf(token), server.pushTokens.values.toList())
        // Keys start with the user id u1 of the account that signIn tied to the access token t-1.
        assertTrue(server.pushTokens.keys.single().startsWith("u1/"))
    }

    @Test
    fun emptyTokenIsRecordedAsPushErrorAndNeitherSavedNorRegistered() {
        // The callback is called directly with a blank token, and its outcome is read from the
        // last log line.
        RuStoreCallbacks(0, ctx, RuStorePushBridge()).onSuccess(" ")
        assertTrue(FileLogger.buffer.last().endsWith("push_error source=rustore_push error=empty_token"))
        assertNull(push.getString("rustore_token", null))
        assertTrue(server.pushTokens.isEmpty())
    }

    @Test
    fun refusedRegistrationIsRecordedAndTheTokenStaysUnregistered() {
        // Without signIn the backend refuses registration, so the token never becomes registered.
        PushBridgeProvider.syncBridge(ctx)
        await { FileLogger.buffer.any { it.endsWith("push_error source=rustore_push error=register_invalid_token") } }
        assertNull(push.getString("rustore_registered_token", null))
    }
}
