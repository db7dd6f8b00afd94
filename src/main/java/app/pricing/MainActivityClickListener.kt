/*
 * Routes clicks from MainActivity views to one of several actions, chosen by the integer passed
 * when the listener is built, so one class serves many buttons. Most branches hand off to activity
 * methods or open system screens. Branch 3 tears down the accessibility service's overlay and
 * clears the session stores. Branch 12 runs a chain of checks that returns at the first failure,
 * then restarts or reconnects the service and launches a coroutine. State is shared through static
 * members of YandexProAccessibilityService and public fields on the activity.
 */
package app.pricing

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.webview.S8Api
import app.webview.Y3SessionStore
import app.webview.YandexWebViewRouter
import accessibility.screen.AccessibilityServiceTracker
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import ru.s8.price.MainActivity
import ru.s8.price.PermissionsActivity
import ru.s8.price.R
import ru.landador.service.RestartAccessibilityCoroutine
import ru.landador.service.YandexProAccessibilityService

/**
 * action is fixed for each instance, and any value outside 0 to 16 falls to the else branch, which
 * opens accessibility settings.
 */
class MainActivityClickListener(
    val activity: MainActivity,
    val action: Int
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (action) {
            0, 1 -> {
                activity.autoMinTariff.showDropDown()
            }
            2 -> {
                MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.stop_price_title)
                    .setMessage(R.string.stop_price_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
            3 -> {
                // This call takes the activity rather than the service instance, so it runs even
                // when instance is null.
                YandexProAccessibilityService.setOverlayHidden(activity, true)
                Y3SessionStore.clear()
                S8Api.clear()
                // Each step reads instance again instead of reusing one local, and an exception
                // skips the remaining steps but not the clears, UI update and toast that follow.
                try {
                    val instance = YandexProAccessibilityService.instance
                    if (instance != null) {
                        instance.cancelOverlayHide("hidden_by_user")
                    }
                    YandexProAccessibilityService.instance?.resetOrderFields()
                    val instance2 = YandexProAccessibilityService.instance
                    if (instance2 != null) {
                        instance2.overlayController?.hide()
                    }
                    val instance3 = YandexProAccessibilityService.instance
                    if (instance3 != null) {
                        // This runs after hide(), so the controller is first hidden and then no
                        // longer reachable from the instance.
                        instance3.overlayController = null
                    }
                    // The static flag is reset here and then broadcast, so listeners see the off
                    // state even if no instance existed.
                    YandexProAccessibilityService.overlayShown = false
                    YandexProAccessibilityService.sendOverlayStateBroadcast()
                } catch (_: Exception) {
                }
                // This sits outside the try block, so the stores are cleared again even when a
                // step inside threw.
                Y3SessionStore.clear()
                S8Api.clear()
                activity.updateStatusUi()
                Toast.makeText(activity, activity.getString(R.string.toast_service_off), Toast.LENGTH_SHORT).show()
            }
            4 -> {
                activity.detectCity()
            }
            5, 6 -> {
                activity.startActivity(Intent(activity, PermissionsActivity::class.java))
            }
            7 -> {
                activity.detectCity()
            }
            8 -> {
                // The default message holds when neither package has a launch intent. An exception
                // replaces it, and the last failing package decides the toast; for example, if the
                // stable package is denied and beta is missing, the denied message shows.
                var showMessage = R.string.toast_yandex_pro_missing
                // The stable package is tried before beta, and the first one with a launch intent
                // is started, returning from onClick without a toast.
                for (packageName in listOf("ru.yandex.taximeter", "ru.yandex.taximeter.beta")) {
                    try {
                        val launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName)
                        if (launchIntent != null) {
                            activity.startActivity(launchIntent)
                            return
                        }
                    } catch (e: SecurityException) {
                        Log.w("MainActivity", "Yandex Pro launch denied: " + packageName, e)
                        showMessage = R.string.toast_yandex_pro_denied
                    } catch (e: Exception) {
                        Log.w("MainActivity", "Yandex Pro launch failed: " + packageName, e)
                        showMessage = R.string.toast_yandex_pro_failed
                    }
                }
                Toast.makeText(activity, showMessage, Toast.LENGTH_LONG).show()
            }
            9 -> {
                activity.copyReferralCode()
            }
            10, 11 -> {
                activity.openTelegram()
            }
            12 -> {
                // The overlay check blocks the start only on Xiaomi devices, and elsewhere a
                // missing overlay permission does not stop it.
                if (!Settings.canDrawOverlays(activity) && activity.isXiaomiDevice()) {
                    Toast.makeText(activity, "На Xiaomi включите «Поверх других приложений», иначе система выключит сервис", Toast.LENGTH_LONG).show()
                    // This opens the overlay permission screen scoped to this app's package.
                    activity.startActivity(Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName())))
                    return
                }
                // Either fine or coarse location lets the start go ahead.
                if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(activity, activity.getString(R.string.toast_location_permission), Toast.LENGTH_LONG).show()
                    activity.requestLocationPermission()
                    return
                }
                // The service must be enabled in system settings before any connection check, so
                // the user is sent there and the start stops.
                if (!AccessibilityServiceTracker.isAccessibilityServiceEnabled(activity)) {
                    activity.startActivity(Intent("android.settings.ACCESSIBILITY_SETTINGS"))
                    Toast.makeText(activity, activity.getString(R.string.toast_enable_accessibility), Toast.LENGTH_LONG).show()
                    return
                }
                // If the service is enabled but not connected, it is only marked connecting and a
                // refresh is scheduled, with no restart attempted.
                if (!AccessibilityServiceTracker.currentStatus(activity).isConnected()) {
                    AccessibilityServiceTracker.markConnecting(activity, "main_start_requested")
                    activity.updateStatusUi()
                    activity.scheduleRefresh()
                } else {
                    YandexProAccessibilityService.setOverlayHidden(activity, false)
                    val service = YandexProAccessibilityService.instance
                    // Status can report connected while instance is null, and in that case the
                    // state drops back to connecting instead of restarting.
                    if (service == null) {
                        AccessibilityServiceTracker.markConnecting(activity, "manual_restart_without_connected_service")
                        Log.w("YaProAccessibility", "restartAfterManualStart: instance is null")
                    } else {
                        service.cancelOverlayHide("manual_restart")
                        service.resetOrderFields()
                        // The restart runs on the service's own scope, so it continues
                        // independently of this activity.
                        service.scope.launch(block = RestartAccessibilityCoroutine(service))
                    }
                    activity.updateStatusUi()
                    // overlayShown is read right after the restart is launched, so it reflects the
                    // state before that coroutine has run.
                    if (YandexProAccessibilityService.overlayShown) {
                        Toast.makeText(activity, activity.getString(R.string.toast_service_on), Toast.LENGTH_SHORT).show()
                    } else {
                        activity.scheduleRefresh()
                    }
                }
                // This is reached from both connection branches, so city detection runs on every
                // start that passes the checks.
                activity.detectCity()
                // With a base URL set, the coroutine starts without touching applying or
                // pendingAlert. Otherwise applying is set, the pending alert is cleared and the UI
                // is refreshed before the same coroutine starts.
                if (YandexWebViewRouter.hasBaseUrl()) {
                    activity.scope.launch(block = RestartAfterStartCoroutine(activity))
                    return
                }
                activity.applying = true
                activity.pendingAlert = false
                activity.updateStatusUi()
                activity.scope.launch(block = RestartAfterStartCoroutine(activity))
            }
            13 -> {
                // The button text is read after the toggle, so it matches the new state.
                activity.layoutEnterCode.visibility = if (activity.layoutEnterCode.getVisibility() == View.VISIBLE) View.GONE else View.VISIBLE
                (view as MaterialButton).setText(if (activity.layoutEnterCode.getVisibility() == View.VISIBLE) R.string.enter_referral_code_hide else R.string.enter_referral_code_show)
            }
            14 -> {
                // A blank referral code makes this tap do nothing, with no toast.
                if (!activity.referralCode.isBlank()) {
                    val intent = Intent("android.intent.action.SEND")
                    intent.setType("text/plain")
                    intent.putExtra("android.intent.extra.TEXT", "Присоединяйся к S8 Штурман! Вам и другу - по 7 дней к подписке после твоей первой оплаты.\nМой код: " + activity.referralCode + "\nСкачать: " + activity.storeUrl)
                    try {
                        // The chooser is wrapped so that a failure to start it shows a toast
                        // instead of throwing out of onClick.
                        activity.startActivity(Intent.createChooser(intent, "Поделиться кодом"))
                    } catch (e: Exception) {
                        Toast.makeText(activity, activity.getString(R.string.toast_share_failed), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            15 -> {
                activity.copyReferralCode()
            }
            16 -> {
                // Null text becomes an empty string through orEmpty, and text such as " ab12 "
                // becomes "AB12".
                val code = activity.etReferralCode.text?.toString()?.let { it.trim().uppercase() }.orEmpty()
                if (code.isBlank()) {
                    activity.showReferralResult("Введите код", true)
                } else {
                    // The button is disabled before the launch so that further taps cannot start a
                    // second apply while this one runs.
                    activity.btnReferralApply.isEnabled = false
                    activity.scope.launch(block = ReferralApplyCoroutine(activity, code))
                }
            }
            else -> {
                activity.startActivity(Intent("android.settings.ACCESSIBILITY_SETTINGS"))
            }
        }
    }
}
