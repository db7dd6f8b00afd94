package app.pricing

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.core.app.ActivityCompat
import ru.s8.price.PermissionsActivity

/**
 * The permissions screen's buttons; kind picks the action: 0 back, 1 accessibility settings, 2
 * draw-over-apps, 3 location, 4 battery optimisation, 5 the maker's autostart screen, 6 the app's
 * details (where Android 13 allows restricted settings).
 */
class PermissionClickListener(
    private val activity: PermissionsActivity,
    private val kind: Int,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (kind) {
            0 -> activity.finish()
            1 -> activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            2 -> activity.startActivity(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName))
            )
            3 -> ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                100
            )
            4 -> activity.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.packageName))
            )
            5 -> {
                // The first maker screen that opens wins; the flag records that the user was sent
                // there, since the system cannot be asked whether autostart is on.
                val opened = AUTOSTART_SCREENS.any { (pkg, cls) ->
                    runCatching {
                        activity.startActivity(Intent().setComponent(ComponentName(pkg, cls)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }.isSuccess
                }
                if (!opened) activity.openAppSettings()
                activity.getSharedPreferences("yareader_prefs", Context.MODE_PRIVATE).edit().putBoolean("autostart_requested", true).apply()
            }
            else -> activity.openAppSettings()
        }
    }

    private companion object {
        /** The makers' autostart screens, as package and activity. */
        val AUTOSTART_SCREENS = listOf(
            "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
            "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
            "com.oneplus.security" to "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
            "com.samsung.android.lool" to "com.samsung.android.sm.ui.battery.BatteryActivity",
        )
    }
}
