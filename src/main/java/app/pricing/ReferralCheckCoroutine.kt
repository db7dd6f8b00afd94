package app.pricing

import app.webview.S8Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.s8.price.MainActivity

/**
 * Fetches the account's referral code and stats and shows them on the main screen (SwitchRunnable
 * kind 2). Nothing changes when the fetch fails.
 */
class ReferralCheckCoroutine(
    private val activity: MainActivity,
    private val token: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val info = withContext(Dispatchers.IO) { S8Api.fetchReferral(activity, token) } ?: return
        SwitchRunnable(2, activity, info).run()
    }
}
