/*
 * Stand-in for the RuStore app-update SDK's ru.rustore.sdk.appupdate.manager.RuStoreAppUpdateManager,
 * which no registry serves. Like the SDK it asks the RuStore app on the device, failing with
 * RuStoreNotInstalledException when that app (package ru.vk.store) is missing, and compares the
 * version the store publishes with the installed one. The store publishes nothing until [published]
 * is set, so by default it reports no update.
 */
package ru.rustore.sdk.appupdate.manager

import android.app.Activity
import android.content.Context
import ru.rustore.sdk.appupdate.model.AppUpdateInfo
import ru.rustore.sdk.appupdate.model.AppUpdateOptions
import ru.rustore.sdk.core.exception.RuStoreNotInstalledException
import ru.rustore.sdk.core.tasks.Task

class RuStoreAppUpdateManager internal constructor(private val context: Context) {

    /** A version the store publishes: its code, name and what's new. */
    class Release(val versionCode: Long, val versionName: String, val whatsNew: String)

    /** UPDATE_AVAILABLE (2) when the published version is newer than the installed one, else 1. */
    fun getAppUpdateInfo(): Task<AppUpdateInfo> = Task.of {
        val pm = context.packageManager
        runCatching { pm.getPackageInfo("ru.vk.store", 0) }.getOrElse { throw RuStoreNotInstalledException() }
        val installed = pm.getPackageInfo(context.packageName, 0).longVersionCode
        val release = published
        val newer = release != null && release.versionCode > installed
        AppUpdateInfo(if (newer) 2 else 1, release?.versionCode ?: 0L, release?.versionName.orEmpty(), release?.whatsNew.orEmpty())
    }

    /** The store takes the user through the update; the task's result is RESULT_OK once it starts. */
    fun startUpdateFlow(info: AppUpdateInfo, options: AppUpdateOptions): Task<Int> = Task.of {
        check(info.isUpdateTypeAllowed(options.appUpdateType)) { "update type ${options.appUpdateType} not allowed" }
        Activity.RESULT_OK
    }

    companion object {
        /** What the store publishes for this app; null (nothing) until someone publishes a release. */
        @Volatile
        var published: Release? = null
    }
}
