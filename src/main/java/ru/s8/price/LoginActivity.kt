/*
 * Runs the sign-in screen, which uses an OAuth authorization-code flow with PKCE in a Custom Tab,
 * plus trial, retry, renew and agreement actions handled by LoginClickListener. startOAuthLogin
 * stores a code verifier and opens the browser. The redirect comes back through onCreate or
 * onNewIntent into handleIntent, which launches TokenExchangeCoroutine in authScope. showProgress,
 * showError and the companion's showExpiredState each set the same group of views to one screen
 * state. onDestroy cancels authScope, which ends any exchange still running.
 */
package ru.s8.price

import app.pricing.CityContextStore
import app.pricing.LanguageSelectionListener
import app.pricing.LocaleManager
import app.pricing.LoginClickListener
import app.pricing.StringArrayAdapter
import app.pricing.TokenExchangeCoroutine

import kotlinx.coroutines.SupervisorJob

import kotlinx.coroutines.Dispatchers

import kotlinx.coroutines.launch

import kotlinx.coroutines.cancel

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.CoroutineScope

import androidx.browser.customtabs.CustomTabsIntent

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Spinner
import android.widget.TextView

import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.CircularProgressIndicator

import java.security.MessageDigest
import java.security.SecureRandom

class LoginActivity : AppCompatActivity() {
    /**
     * The Main dispatcher lets coroutines update views directly. SupervisorJob stops one failed
     * child from cancelling the whole scope, so a later login attempt can still launch.
     */
    val authScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * handleIntent sets this to true on a session_replaced extra or an active_elsewhere blocking
     * status. Nothing in this class resets it.
     */
    var sessionReplaced = false

    lateinit var btnYandexLogin: MaterialButton
    lateinit var btnTrial: MaterialButton
    lateinit var btnRetry: MaterialButton
    lateinit var btnRenew: MaterialButton
    lateinit var progressIndicator: CircularProgressIndicator
    lateinit var tvLoginStatus: TextView
    lateinit var tvAgreement: TextView

    /**
     * Read fresh from the s8_auth preferences on every access; null when no token has been stored.
     */
    val accessToken: String?
        get() = getSharedPreferences("s8_auth", MODE_PRIVATE).getString("access_token", null)

    
    /**
     * Two independent checks run in order. The session-replaced check runs for every intent, even
     * one without callback data. The callback is accepted only when scheme, host and path all
     * match the redirect_uri sent in startOAuthLogin. An error parameter takes precedence over a
     * code, and a URI with neither leaves the screen unchanged.
     */
    fun handleIntent(intent: Intent) {
        if (intent.getBooleanExtra("session_replaced", false) || CityContextStore.getBlockingStatus(this) == "active_elsewhere") {
            sessionReplaced = true
            showError(getString(R.string.login_error_active_elsewhere))
        }
        val data: Uri? = intent.data
        if (data != null && data.scheme == "ru.s8.price" && data.host == "oauth" && data.path == "/callback") {
            val code = data.getQueryParameter("code")
            val error = data.getQueryParameter("error")
            if (error != null) {
                showError("Ошибка: $error")
                return
            }
            if (code != null) {
                showProgress(getString(R.string.login_progress))
                authScope.launch(
                    block = TokenExchangeCoroutine(this, code))
            }
        }
    }

    
    fun showProgress(text: String) {
        btnYandexLogin.visibility = View.GONE
        progressIndicator.visibility = View.VISIBLE
        tvLoginStatus.visibility = View.VISIBLE
        tvLoginStatus.text = text
        btnTrial.visibility = View.GONE
        btnRetry.visibility = View.GONE
    }

    
    /**
     * In the error state the login and retry buttons reappear so the user can start again, and the
     * status text turns the warning colour.
     */
    fun showError(text: String) {
        btnYandexLogin.visibility = View.VISIBLE
        progressIndicator.visibility = View.GONE
        tvLoginStatus.visibility = View.VISIBLE
        tvLoginStatus.text = text
        tvLoginStatus.setTextColor(getColor(R.color.warning))
        btnTrial.visibility = View.GONE
        btnRetry.visibility = View.VISIBLE
    }

    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        btnYandexLogin = findViewById(R.id.btn_yandex_login)
        progressIndicator = findViewById(R.id.progress_indicator)
        tvLoginStatus = findViewById(R.id.tv_login_status)
        btnTrial = findViewById(R.id.btn_trial)
        btnRetry = findViewById(R.id.btn_retry)
        btnRenew = findViewById(R.id.btn_renew)

        val spinnerLanguage: Spinner = findViewById(R.id.spinner_language)
        spinnerLanguage.adapter = StringArrayAdapter(this, Color.WHITE)
        val savedLang = LocaleManager.getSavedLanguage(this)
        // Maps the saved language code to a spinner position: kk→1, uz→2, anything else (including
        // null)→0. These positions must match the adapter's item order.
        spinnerLanguage.setSelection(when (savedLang) { "kk" -> 1; "uz" -> 2; else -> 0 })
        spinnerLanguage.onItemSelectedListener = LanguageSelectionListener(this, 0)

        tvAgreement = findViewById(R.id.tv_agreement)
        tvAgreement.paintFlags = tvAgreement.paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG

        // These listener instances differ only in their integer argument, so changing the numbers
        // changes which control gets which behaviour.
        btnYandexLogin.setOnClickListener(LoginClickListener(this, 0))
        btnTrial.setOnClickListener(LoginClickListener(this, 1))
        btnRetry.setOnClickListener(LoginClickListener(this, 2))
        btnRenew.setOnClickListener(LoginClickListener(this, 3))
        tvAgreement.setOnClickListener(LoginClickListener(this, 4))

        // Also handles the launching intent, so a callback that starts a fresh activity gets
        // processed; callbacks to an already running instance arrive through onNewIntent.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here keeps a pending token exchange from touching the views of a destroyed
        // activity.
        authScope.cancel()
    }

    fun startOAuthLogin() {
        btnYandexLogin.visibility = View.GONE
        progressIndicator.visibility = View.VISIBLE
        tvLoginStatus.visibility = View.VISIBLE
        tvLoginStatus.text = getString(R.string.login_progress)

        // 64 random bytes encode to an 86-character unpadded URL-safe string, which is within the
        // 43–128 characters PKCE allows for a code verifier.
        val randomBytes = ByteArray(64)
        SecureRandom().nextBytes(randomBytes)
        // URL-safe Base64 without padding or line breaks (PKCE code verifier / challenge)
        val base64Flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        val codeVerifier = Base64.encodeToString(randomBytes, base64Flags)
        // The verifier is saved to preferences instead of a field so it survives this activity
        // instance across the browser round-trip.
        val pkcePrefs = getSharedPreferences("s8_oauth_pkce", MODE_PRIVATE)
        pkcePrefs.edit().putString("code_verifier", codeVerifier).apply()
        val builder = Uri.parse("https://oauth.yandex.ru/authorize").buildUpon()
        builder.appendQueryParameter("response_type", "code")
        builder.appendQueryParameter("client_id", "YOUR_YANDEX_CLIENT_ID")
        // Must match the scheme, host and path that handleIntent checks, or the callback is
        // ignored.
        builder.appendQueryParameter("redirect_uri", "ru.s8.price://oauth/callback")
        val sha256 = MessageDigest.getInstance("SHA-256")
        // The challenge is the SHA-256 digest of the verifier's bytes, base64url-encoded: 32
        // digest bytes give 43 characters. S256 tells the server to check it the same way.
        val digest = sha256.digest(codeVerifier.toByteArray(Charsets.UTF_8))
        val codeChallenge = Base64.encodeToString(digest, base64Flags)
        builder.appendQueryParameter("code_challenge", codeChallenge)
        builder.appendQueryParameter("code_challenge_method", "S256")
        val url = builder.build()
        val tabsBuilder = CustomTabsIntent.Builder()
        tabsBuilder.setShowTitle(false)
        val customTabs = tabsBuilder.build()
        val customTabsIntent = customTabs.intent
        customTabsIntent.setData(url)
        startActivity(customTabsIntent, customTabs.startAnimationBundle)
    }

    companion object {

        const val zeroValue = 0

        /**
         * Maps server error codes to user-facing text. The empty string and "network error" both
         * give the generic message. Any other unrecognised code is shown as it is; the else
         * branch's ifBlank only catches whitespace-only codes such as " ", which get the
         * unknown-error text.
         */
        fun localizeError(ctx: LoginActivity, code: String): String {
            return when (code) {
                "active_elsewhere" -> ctx.getString(R.string.login_error_active_elsewhere)
                "blocked" -> ctx.getString(R.string.login_error_blocked)
                "expired" -> ctx.getString(R.string.login_error_expired)
                "app_version_too_old" -> ctx.getString(R.string.login_error_app_version_too_old)
                "trial_already_used" -> "Пробный период уже использован на этом устройстве или аккаунте."
                "user_not_found" -> "Аккаунт не найден. Войдите заново."
                "untrusted_app" -> ctx.getString(R.string.login_error_untrusted_app)
                "network error" -> ctx.getString(R.string.login_error_generic)
                "" -> ctx.getString(R.string.login_error_generic)
                else -> code.ifBlank { ctx.getString(R.string.login_error_unknown) }
            }
        }

        /**
         * In the expired state only the status text and the renew button stay visible, and the
         * text uses the accent colour instead of showError's warning colour.
         */
        fun showExpiredState(ctx: LoginActivity) {
            ctx.btnYandexLogin.visibility = View.GONE
            ctx.progressIndicator.visibility = View.GONE
            ctx.tvLoginStatus.visibility = View.VISIBLE
            ctx.tvLoginStatus.text = ctx.getString(R.string.login_error_expired)
            ctx.tvLoginStatus.setTextColor(ctx.getColor(R.color.brand_accent))
            ctx.btnTrial.visibility = View.GONE
            ctx.btnRetry.visibility = View.GONE
            ctx.btnRenew.visibility = View.VISIBLE
        }

        /**
         * Calling finish removes the login screen, so Back from MainActivity does not return to
         * it.
         */
        fun openMainActivity(ctx: LoginActivity) {
            ctx.startActivity(Intent(ctx, MainActivity::class.java))
            ctx.finish()
        }
    }
}
