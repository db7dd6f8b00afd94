package app.pricing

import app.webview.YandexProfile
import app.webview.YandexProfileFetcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.s8.price.ProfileActivity

/**
 * Runs the fetch on IO and returns the fetcher's result, null included.
 */
suspend fun profileFetchTask(profile: ProfileActivity): YandexProfile? =
    withContext(Dispatchers.IO) {
        YandexProfileFetcher.fetchProfile(profile)
    }
