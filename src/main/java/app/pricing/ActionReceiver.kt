package app.pricing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ru.s8.price.MainActivity

/**
 * The main screen's receiver of `ru.s8.price.OVERLAY_STATE_CHANGED`: redraws the service status.
 * kind 0 is the only one.
 */
class ActionReceiver(
    private val activity: MainActivity,
    private val kind: Int,
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        activity.updateStatusUi()
    }
}
