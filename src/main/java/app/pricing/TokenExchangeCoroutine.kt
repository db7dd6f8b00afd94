package app.pricing

import app.webview.OAuthExchange
import app.webview.S8Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.s8.price.LoginActivity

/**
 * Exchanges the OAuth code from the callback for the app's access token, with the PKCE verifier
 * that startOAuthLogin stored, then opens the main screen for an active session. A failed exchange
 * shows the generic error; an inactive session shows why, when the cached subscription says so.
 */
class TokenExchangeCoroutine(
    private val activity: LoginActivity,
    private val code: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val verifier = activity.getSharedPreferences("s8_oauth_pkce", 0).getString("code_verifier", null).orEmpty()
        val token = withContext(Dispatchers.IO) { OAuthExchange(activity, code, verifier).exchange() }
        if (token == null) {
            activity.showError(LoginActivity.localizeError(activity, ""))
            return
        }
        activity.getSharedPreferences("s8_auth", 0).edit().putString("access_token", token).apply()
        if (S8Api.checkStatus(token)) {
            LoginActivity.openMainActivity(activity)
            return
        }
        // Only "active_elsewhere", "expired" and "blocked" come back; expired offers renewal.
        when (val status = CityContextStore.getBlockingStatus(activity)) {
            "expired" -> LoginActivity.showExpiredState(activity)
            else -> activity.showError(LoginActivity.localizeError(activity, status.orEmpty()))
        }
    }
}
