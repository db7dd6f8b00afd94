package app.pricing

import app.webview.YandexProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.s8.price.ProfileActivity

/**
 * Switches to IO as well, so any dispatcher may call this.
 */
suspend fun profileRefreshTask(profile: ProfileActivity): YandexProfile? =
    withContext(Dispatchers.IO) { profileFetchTask(profile) }
