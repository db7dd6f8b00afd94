/*
 * Starts payment for the chosen plan. Without a stored access token it opens LoginActivity;
 * otherwise it gets a payment URL on the IO dispatcher and opens it in a Custom Tab. Failures show
 * an error in tvSubStatus, and the finally block re-enables the three plan buttons and hides the
 * progress indicator on every path.
 */
package app.pricing

import android.content.Intent
import android.os.Bundle
import app.webview.PaymentCreator
import app.webview.PaymentUrlResult
import androidx.browser.customtabs.CustomTabsIntent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.s8.price.LoginActivity
import ru.s8.price.SubscriptionActivity

internal suspend fun subscriptionStatusCoroutine(activity: SubscriptionActivity, planCode: String?) {
    try {
        val prefs = activity.getSharedPreferences("s8_auth", 0)
        val token = prefs.getString("access_token", null)
        if (token == null || token.isEmpty()) {
            activity.startActivity(Intent(activity, LoginActivity::class.java))
            activity.finish()
            return
        }

        // PaymentCreator is the block run on Dispatchers.IO, which keeps its work off the main
        // thread.
        val paymentResult: PaymentUrlResult? = withContext(
            Dispatchers.IO,
            PaymentCreator(activity, planCode, null)
        )
        // A null result or an empty URL shows the message built from the reason, or from an empty
        // reason when there is no result.
        if (paymentResult == null || paymentResult.paymentUrl.length <= 0) {
            activity.tvSubStatus.setText(SubscriptionActivity.errorMessage(paymentResult?.reason ?: ""))
            activity.tvSubStatus.setVisibility(0)
            return
        }

        activity.paymentStarted = true
        val builder = CustomTabsIntent.Builder()
        builder.setShowTitle(true)
        val customTabsIntent = builder.build()
        val uri = android.net.Uri.parse(paymentResult.paymentUrl)
        val intent = customTabsIntent.intent
        intent.setData(uri)
        activity.startActivity(intent, customTabsIntent.startAnimationBundle)
    } catch (ignored: Exception) {
        val errorString = activity.getString(2131886615)
        activity.tvSubStatus.setText(errorString)
        activity.tvSubStatus.setVisibility(0)
    } finally {
        activity.btnWeekly.setEnabled(true)
        activity.btnMonthly.setEnabled(true)
        activity.btnTrial.setEnabled(true)
        activity.progressIndicator.setVisibility(8)
    }
}
