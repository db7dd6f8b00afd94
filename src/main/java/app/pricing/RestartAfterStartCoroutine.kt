package app.pricing

import app.webview.YandexWebViewRouter
import kotlinx.coroutines.CoroutineScope
import ru.s8.price.MainActivity

/**
 * After the start button: loads the route config from the server (the cached one first), then
 * ends the main screen's starting state.
 */
class RestartAfterStartCoroutine(
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        YandexWebViewRouter.loadConfigFromServer(activity)
        activity.applying = false
        activity.updateStatusUi()
    }
}
