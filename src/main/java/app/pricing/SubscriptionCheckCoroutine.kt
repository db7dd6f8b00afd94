package app.pricing

import app.webview.S8Api
import kotlinx.coroutines.CoroutineScope
import ru.s8.price.MainActivity

/**
 * Asks the backend for the subscription on each resume and raises the main screen's pay alert when
 * it is not active. A failed check leaves the alert as it was.
 */
class SubscriptionCheckCoroutine(
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val subscription = S8Api.runOnIo(activity) ?: return
        activity.pendingAlert = !subscription.isActive
        activity.updateStatusUi()
    }
}
