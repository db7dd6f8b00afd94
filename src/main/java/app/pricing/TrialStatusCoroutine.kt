/*
 * Queries the status once and shows the trial button only when a trial is offered and the status
 * is not "active"; a failure or a null result leaves the button unchanged.
 */
package app.pricing

import app.webview.S8Api
import ru.s8.price.SubscriptionActivity

internal suspend fun trialStatusCoroutine(activity: SubscriptionActivity) {
    try {
        val result = S8Api.runOnIo(activity)
        if (result != null) {
            activity.updateYandexUid(result.yandexUid)
            if (result.trialAvailable) {
                val status = result.status
                if (status != "active") {
                    activity.btnTrial.setVisibility(0)
                }
            }
        }
    } catch (ignored: Exception) {
    }
}
