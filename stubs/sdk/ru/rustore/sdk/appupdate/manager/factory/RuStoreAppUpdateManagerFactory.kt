/*
 * Stand-in for the RuStore app-update SDK's
 * ru.rustore.sdk.appupdate.manager.factory.RuStoreAppUpdateManagerFactory (no registry serves the SDK).
 */
package ru.rustore.sdk.appupdate.manager.factory

import android.content.Context
import ru.rustore.sdk.appupdate.manager.RuStoreAppUpdateManager

object RuStoreAppUpdateManagerFactory {
    fun create(context: Context): RuStoreAppUpdateManager = RuStoreAppUpdateManager(context.applicationContext)
}
