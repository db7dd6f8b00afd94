/*
 * Walks the sign-in paths against a BackendStandIn server started per test instance and named in
 * ApiTarget. The splash screen is built first, and nextStarted pumps the main looper until it
 * launches login or the main screen. The login screen is then built with the intent it was given
 * or with an OAuth callback intent. The stored token, the PKCE verifier and the cached
 * subscription access live in preference files. The tests plant state and observe results through
 * those files.
 */
package ru.s8.price

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.webview.ApiTarget
import app.webview.OAuthExchange
import app.webview.S8Api
import backend.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Start and sign-in against the backend stand-in: the splash screen routes by the stored token, the
 * sign-in button opens the OAuth page with its PKCE challenge, and the OAuth callback's code is
 * exchanged for a token that opens the main screen.
 */
@RunWith(RobolectricTestRunner::class)
class SignInRoutingTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val server = BackendStandIn().start()

    @Before
    fun pointAtStandIn() {
        ApiTarget.server = server.url
        // S8Api is cleared before each test, alongside setting the server URL, so every test
        // starts from the same API state.
        S8Api.clear()
    }

    @After
    fun stop() {
        server.close()
        ApiTarget.server = null
    }

    /** Runs the main looper until the activity has started another one (the backend answers on IO). */
    private fun nextStarted(activity: android.app.Activity): Intent {
        // Each round advances the main looper's clock by 100 ms, then sleeps 20 ms of real time so
        // the IO thread can answer. If 100 rounds pass with no started activity, the test fails.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            // let is inline, so this return leaves nextStarted itself with the intent.
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no activity started")
    }

    private fun storeToken(token: String) =
        ctx.getSharedPreferences("s8_auth", Context.MODE_PRIVATE).edit().putString("access_token", token).commit()

    @Test
    fun withoutTokenTheSplashOpensLoginWhoseButtonStartsPkce() {
        val login = Robolectric.buildActivity(SplashActivity::class.java).setup().use { nextStarted(it.get()) }
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        Robolectric.buildActivity(LoginActivity::class.java, login).setup().use {
            val activity = it.get()
            assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_login_status).visibility)
            assertEquals("Русский", activity.findViewById<android.widget.Spinner>(R.id.spinner_language).selectedItem)
            activity.findViewById<View>(R.id.btn_yandex_login).performClick()
            val page = shadowOf(activity).nextStartedActivity.data!!
            val verifier = ctx.getSharedPreferences("s8_oauth_pkce", Context.MODE_PRIVATE).getString("code_verifier", null)!!
            val digest = java.security.MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())
            // The challenge must be the unpadded URL-safe Base64 of the SHA-256 digest of the
            // stored verifier, the S256 form of PKCE.
            assertEquals(java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(digest), page.getQueryParameter("code_challenge"))
            assertEquals("ru.s8.price://oauth/callback", page.getQueryParameter("redirect_uri"))
        }
    }

    @Test
    fun splashRoutesByTheStoredToken() {
        // exchange() trades code-1 for a token, and !! fails the test if it returns null.
        storeToken(OAuthExchange(ctx, "code-1", "verifier").exchange()!!)
        Robolectric.buildActivity(SplashActivity::class.java).setup().use {
            assertEquals(MainActivity::class.java.name, nextStarted(it.get()).component?.className)
        }
        // A token the backend does not know clears the cached access and goes to login.
        storeToken("t-unknown")
        // A cached "active" status is planted so the test can see it cleared when the token is
        // rejected.
        ctx.getSharedPreferences("s8_subscription_access", Context.MODE_PRIVATE).edit().putString("status", "active").commit()
        Robolectric.buildActivity(SplashActivity::class.java).setup().use {
            assertEquals(LoginActivity::class.java.name, nextStarted(it.get()).component?.className)
        }
        // After the rejected token, the subscription access file holds no entries at all.
        assertTrue(ctx.getSharedPreferences("s8_subscription_access", Context.MODE_PRIVATE).all.isEmpty())
    }

    @Test
    fun theOAuthCallbackSignsInOrShowsItsError() {
        // The callback's code is exchanged together with the verifier stored before sign-in, so
        // one is planted here.
        ctx.getSharedPreferences("s8_oauth_pkce", Context.MODE_PRIVATE).edit().putString("code_verifier", "v").commit()
        val callback = Intent(Intent.ACTION_VIEW, Uri.parse("ru.s8.price://oauth/callback?code=code-2"))
        Robolectric.buildActivity(LoginActivity::class.java, callback).setup().use {
            assertEquals(MainActivity::class.java.name, nextStarted(it.get()).component?.className)
        }
        assertNotNull(ctx.getSharedPreferences("s8_auth", Context.MODE_PRIVATE).getString("access_token", null))

        val denied = Intent(Intent.ACTION_VIEW, Uri.parse("ru.s8.price://oauth/callback?error=access_denied"))
        Robolectric.buildActivity(LoginActivity::class.java, denied).setup().use {
            val activity = it.get()
            // The callback's error parameter appears after the "Ошибка: " prefix, and the retry
            // button becomes visible.
            assertEquals("Ошибка: access_denied", activity.findViewById<TextView>(R.id.tv_login_status).text.toString())
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_retry).visibility)
        }
    }
}
