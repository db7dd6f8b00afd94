package app.push.rustore

import android.content.Context
import app.health.HealthEvents
import app.update.UpToDate
import app.update.UpdateAvailable
import app.update.UpdateInfo
import ru.rustore.sdk.appupdate.model.AppUpdateInfo
import ru.rustore.sdk.core.tasks.OnFailureListener
import ru.rustore.sdk.core.tasks.OnSuccessListener
import ru.s8.price.push.RuStorePushBridge
import ru.s8.price.update.RuStoreUpdateClient

/**
 * Shared callback holder; [kind] selects which callback this instance acts as,
 * [host] and [payload] are the values that callback works with.
 */
@Suppress("UNCHECKED_CAST")
internal class RuStoreCallbacks(
    private val kind: Int,
    private val host: Any?,
    private val payload: Any?
) : OnSuccessListener<Any?>,
    OnFailureListener {

    /**
     * kind 0 receives a push token; any other kind receives an AppUpdateInfo. A mismatched host or
     * payload fails with ClassCastException.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            0 -> {
                val token = result as String
                val context = host as Context
                // Blank tokens are reported and are neither saved nor registered.
                if (token.isBlank()) {
                    HealthEvents.recordEvent(context, "push_error", "rustore_push", "empty_token", emptyMap())
                } else {
                    RuStorePushBridge.saveToken(context, token)
                    (payload as RuStorePushBridge).register(context, token)
                }
            }
            else -> {
                val info = result as AppUpdateInfo
                val callback = payload as (Any) -> Unit
                // Only availability value 2 counts as an update; every other value reports
                // UpToDate.
                if (info.updateAvailability == 2) {
                    (host as RuStoreUpdateClient).availableUpdates[info.availableVersionCode] = info
                    callback(
                        UpdateAvailable(
                            UpdateInfo(
                                info.availableVersionCode,
                                info.availableVersionName,
                                info.whatsNew,
                                info.isUpdateTypeAllowed(1)
                            )
                        )
                    )
                } else {
                    callback(UpToDate)
                }
            }
        }
    }

    /**
     * Marks the check failed before handing the error's simple class name to the callback.
     */
    override fun onFailure(error: Throwable) {
        (host as RuStoreUpdateClient).onCheckFailed()
        val simpleName = error.javaClass.simpleName
        (payload as (String) -> Unit).invoke(simpleName)
    }
}
