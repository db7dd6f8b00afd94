/*
 * Stand-in for the RuStore app-update SDK's ru.rustore.sdk.appupdate.model.AppUpdateOptions and its
 * Builder (no registry serves the SDK): how the update flow runs, FLEXIBLE (0, the default) or
 * IMMEDIATE (1).
 */
package ru.rustore.sdk.appupdate.model

class AppUpdateOptions private constructor(val appUpdateType: Int) {

    class Builder {
        private var appUpdateType = 0

        fun appUpdateType(appUpdateType: Int): Builder = apply { this.appUpdateType = appUpdateType }

        fun build(): AppUpdateOptions = AppUpdateOptions(appUpdateType)
    }
}
