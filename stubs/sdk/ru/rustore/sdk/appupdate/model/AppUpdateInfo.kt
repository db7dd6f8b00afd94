/*
 * Stand-in for the RuStore app-update SDK's ru.rustore.sdk.appupdate.model.AppUpdateInfo (no registry
 * serves the SDK): the store's answer about this app's update. Any update type is allowed while an
 * update is available (updateAvailability 2), none otherwise.
 */
package ru.rustore.sdk.appupdate.model

class AppUpdateInfo(
    val updateAvailability: Int,
    val availableVersionCode: Long,
    val availableVersionName: String,
    val whatsNew: String,
) {
    fun isUpdateTypeAllowed(appUpdateType: Int): Boolean = updateAvailability == 2
}
