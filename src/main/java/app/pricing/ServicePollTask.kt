package app.pricing

import android.os.Handler
import android.os.SystemClock
import android.widget.Toast
import accessibility.screen.AccessibilityServiceTracker
import ru.landador.service.YandexProAccessibilityService
import ru.s8.price.MainActivity
import ru.s8.price.R

/**
 * Polls the service after a start request: redraws the status every 500 ms until the service is
 * connected with its overlay shown (then says so once) or 15 s have passed since startedElapsed.
 */
class ServicePollTask(
    private val activity: MainActivity,
    private val startedElapsed: Long,
    private val handler: Handler,
) : Runnable {

    override fun run() {
        activity.updateStatusUi()
        if (AccessibilityServiceTracker.currentStatus(activity).isConnected() && YandexProAccessibilityService.overlayShown) {
            Toast.makeText(activity, activity.getString(R.string.toast_service_on), Toast.LENGTH_SHORT).show()
            activity.pollRunnable = null
            return
        }
        if (SystemClock.elapsedRealtime() - startedElapsed < 15_000L) {
            handler.postDelayed(this, 500L)
        } else {
            activity.pollRunnable = null
        }
    }
}
