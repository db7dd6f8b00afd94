/*
 * Launch screen that chooses between the main screen and login. onCreate first points FileLogger
 * at its file and then reads the stored access token. With a token, a MainScope coroutine calls
 * S8Api.checkStatus and either restores the cached config and opens MainActivity, or clears
 * subscription access and opens LoginActivity. Without a token, it clears the session state and
 * opens login after a short Handler delay. onDestroy cancels the scope and any pending callbacks,
 * so neither path navigates after the activity is gone.
 */
package ru.s8.price

import app.pricing.FileLogger
import app.webview.ConfigCache
import app.webview.S8Api
import app.webview.Y3SessionStore
import app.webview.YandexWebViewRouter
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.io.File

class SplashActivity : AppCompatActivity() {
    private val scope = MainScope()
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var tvStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before anything else, so later logging during this run can use the persistent file.
        FileLogger.logFile = File(filesDir, FileLogger.FILE_NAME)
        setTheme(R.style.Theme_Y2)
        setContentView(R.layout.activity_splash)
        tvStatus = findViewById(R.id.splashStatus)
        tvStatus.text = getString(R.string.splash_loading)

        val prefs = getSharedPreferences("s8_auth", MODE_PRIVATE)
        val token = prefs.getString("access_token", null)

        // An empty token is treated the same as a missing one.
        if (!token.isNullOrEmpty()) {
            // Checks the stored token; an inactive session is cleared and sends the user to login.
            scope.launch {
                val active = S8Api.checkStatus(token)
                if (active) {
                    // The cached config is applied before MainActivity is started.
                    restoreCachedConfig(this@SplashActivity)
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                } else {
                    getSharedPreferences("s8_subscription_access", MODE_PRIVATE).edit().clear().apply()
                    S8Api.clear()
                    startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                }
                // Both outcomes finish the splash, so back navigation does not return to it.
                finish()
            }
            return
        }
        // No token: clear any leftover session state and go to login.
        getSharedPreferences("s8_subscription_access", MODE_PRIVATE).edit().clear().apply()
        YandexWebViewRouter.resetConfig()
        Y3SessionStore.clear()
        S8Api.clear()
        handler.postDelayed({
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }, 600L)
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        const val DEFAULT_MODE = 0

        // Applies the cached config, if any, then starts a config fetch.
        @JvmStatic
        fun restoreCachedConfig(activity: SplashActivity) {
            // Applying the cache first gives the router a config at once. refreshConfig is called
            // whether or not a cache existed.
            val cached = ConfigCache.loadCached(activity)
            if (cached != null) {
                YandexWebViewRouter.applyConfig(cached)
            }
            YandexWebViewRouter.refreshConfig(activity, true)
        }
    }
}
