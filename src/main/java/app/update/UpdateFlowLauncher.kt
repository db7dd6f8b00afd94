package app.update

import accessibility.screen.UpdateCheckTask
import androidx.appcompat.app.AppCompatActivity
import app.webview.S8Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Offers an update the store announced: reads the backend's own word on it (versionCode, critical,
 * changelog) and hands both to UpdateCheckTask kind 2, which shows the dialog or the Snackbar.
 */
object UpdateFlowLauncher {

    /** Runs in the caller's main-thread scope; a failed backend call leaves the store's info alone. */
    suspend fun start(activity: AppCompatActivity, info: UpdateInfo, manual: Boolean) {
        val json = withContext(Dispatchers.IO) {
            runCatching {
                S8Api.callBackend("https://api.pricing-app.example/v1/app/update", S8Api.getAccessToken(activity).orEmpty(), null, activity)
            }.getOrNull()
        }
        UpdateCheckTask(activity, json, info, manual, 2).run()
    }
}
