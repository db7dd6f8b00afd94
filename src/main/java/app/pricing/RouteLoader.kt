package app.pricing

import app.webview.YandexWebViewRouter
import kotlinx.coroutines.CoroutineScope
import ru.s8.price.MainActivity

/**
 * On each resume: loads the route config when the router has none yet, else lets the router
 * refresh it when it is older than its 10-minute window; then redraws the status.
 */
class RouteLoader(
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (YandexWebViewRouter.hasBaseUrl()) {
            YandexWebViewRouter.refreshConfig(activity)
        } else {
            YandexWebViewRouter.loadConfigFromServer(activity)
        }
        activity.updateStatusUi()
    }
}
