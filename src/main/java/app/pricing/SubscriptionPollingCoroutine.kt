/*
 * Polls the subscription status until the server shows a newer expiry or a first activation, then
 * shows a status text and posts SubscriptionToMainTask after 800 ms. If no poll reaches that
 * point, it hides the progress indicator and shows a final message. Failed polls are ignored, and
 * isPolling is cleared on every exit.
 */
package app.pricing

import app.webview.S8Api
import kotlinx.coroutines.delay
import ru.s8.price.SubscriptionActivity

internal suspend fun subscriptionPollingCoroutine(activity: SubscriptionActivity) {
    try {
        var isFirstPoll = true
        var attempt = 0
        // Up to 30 status checks, 2 s apart
        while (true) {
            // Attempts 0 to 29 each poll once; when attempt reaches 30, the loop waits once more
            // and then stops.
            if (!isFirstPoll) {
                attempt++
                delay(2000L)
                if (attempt >= 30) break
            } else {
                isFirstPoll = false
                if (attempt >= 30) break
            }
            try {
                val data = S8Api.runOnIo(activity)
                if (data != null) {
                    activity.updateYandexUid(data.yandexUid)

                    val serverExpires = data.expiresAt
                    val localExpires = activity.currentExpiresAt
                    // With a stored expiry of 1000 and a server expiry of 2000, this counts as a
                    // renewal; with no stored expiry, only an active status counts.
                    val isExpiredChange = localExpires > 0 && serverExpires > localExpires
                    val isStatusActive = localExpires == 0L && data.status == "active"

                    if (isExpiredChange || isStatusActive) {
                        activity.tvSubStatus.setText(
                            if (isExpiredChange) activity.getString(2131886618) else activity.getString(2131886611)
                        )
                        activity.mainHandler.postDelayed(SubscriptionToMainTask(activity, 0), 800L)
                        return
                    }
                }
            } catch (ignored: Exception) {
            }
        }
        activity.progressIndicator.setVisibility(8)
        activity.tvSubStatus.setText(activity.getString(2131886626))
    } finally {
        activity.isPolling = false
    }
}
