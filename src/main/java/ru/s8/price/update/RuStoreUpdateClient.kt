package ru.s8.price.update

import android.content.Context
import app.push.rustore.RuStoreCallbacks
import app.update.UpdateInfo
import app.update.UpdateOutcome
import app.update.UpdateUnavailable
import java.util.concurrent.ConcurrentHashMap
import ru.rustore.sdk.appupdate.manager.factory.RuStoreAppUpdateManagerFactory
import ru.rustore.sdk.appupdate.model.AppUpdateInfo
import ru.rustore.sdk.appupdate.model.AppUpdateOptions

/**
 * The app's client of the RuStore app-update SDK: asks the store for a newer version and starts the
 * store's update flow. RuStoreCallbacks handles the store's answers.
 */
object RuStoreUpdateClient {

    /** The store's answers by version code: the update flow needs the store's own info. */
    val availableUpdates: MutableMap<Long, AppUpdateInfo> = ConcurrentHashMap()

    /** [outcome] gets UpdateAvailable or UpToDate, or UpdateUnavailable when the store cannot be asked. */
    fun checkForUpdate(context: Context, outcome: UpdateOutcome) {
        RuStoreAppUpdateManagerFactory.create(context).getAppUpdateInfo()
            .addOnSuccessListener(RuStoreCallbacks(1, this, outcome::invoke))
            .addOnFailureListener(RuStoreCallbacks(1, this, { reason: String -> outcome.invoke(UpdateUnavailable(reason)) }))
    }

    /** A failed store call drops the kept answers, so only a fresh check can start a flow. */
    fun onCheckFailed() {
        availableUpdates.clear()
    }

    /**
     * Starts the store's flow for [info], immediate where the store allows it, else flexible;
     * [onFailed] gets the simple class name of the error, or "not_checked" when no check found it.
     */
    fun startUpdateFlow(context: Context, info: UpdateInfo, onFailed: (String) -> Any?) {
        val storeInfo = availableUpdates[info.versionCode]
        if (storeInfo == null) {
            onFailed("not_checked")
            return
        }
        RuStoreAppUpdateManagerFactory.create(context)
            .startUpdateFlow(storeInfo, AppUpdateOptions.Builder().appUpdateType(if (info.immediateAllowed) 1 else 0).build())
            .addOnFailureListener(RuStoreCallbacks(1, this, onFailed))
    }
}
