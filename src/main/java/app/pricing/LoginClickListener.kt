package app.pricing

import android.content.Intent
import android.view.View
import app.webview.S8Api
import kotlinx.coroutines.launch
import ru.s8.price.LoginActivity
import ru.s8.price.PrivacyActivity
import ru.s8.price.SubscriptionActivity
import ru.s8.price.SubscriptionApi
import ru.s8.price.SubscriptionResult

/**
 * The login screen's buttons; kind picks the action: 0 sign in, 1 start the trial, 2 retry the
 * sign-in, 3 renew the subscription, 4 the user agreement.
 */
class LoginClickListener(
    private val activity: LoginActivity,
    private val kind: Int,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (kind) {
            0, 2 -> activity.startOAuthLogin()
            1 -> {
                // A trial belongs to an account: without a stored token the user signs in first.
                // Reading the token also hands it to the subscription calls.
                if (S8Api.getAccessToken(activity) == null) {
                    activity.startOAuthLogin()
                    return
                }
                activity.authScope.launch { activateTrial() }
            }
            3 -> activity.startActivity(Intent(activity, SubscriptionActivity::class.java))
            else -> activity.startActivity(Intent(activity, PrivacyActivity::class.java))
        }
    }

    /** Starts the trial and opens the main screen; a refusal, e.g. "trial_already_used", shows its reason. */
    private suspend fun activateTrial() {
        when (val result = SubscriptionApi.activateTrial()) {
            is SubscriptionResult.Success -> LoginActivity.openMainActivity(activity)
            is SubscriptionResult.Failure -> activity.showError(LoginActivity.localizeError(activity, result.reason))
        }
    }
}
