package app.update

import accessibility.screen.UpdateCheckTask
import androidx.appcompat.app.AppCompatActivity
import app.functions.ActionLambda
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CoroutineScope
import ru.s8.price.R
import ru.s8.price.update.RuStoreUpdateClient

/**
 * The update prompt: asks the store for an update (UpdateCheckTask kind 1 handles the answer) and
 * offers one in a dialog or, once per version, in a Snackbar (kind 2).
 */
object UpdatePrompter {

    /** Version codes already offered in a Snackbar in this process. */
    val shown: MutableSet<Long> = HashSet()

    /** Asks the store; the result is handled on the main thread. [manual] marks a check the user asked for. */
    fun checkForUpdates(activity: AppCompatActivity, scope: CoroutineScope, manual: Boolean) {
        RuStoreUpdateClient.checkForUpdate(activity) { result ->
            activity.runOnUiThread(UpdateCheckTask(activity, result, scope, manual, 1))
        }
    }

    /**
     * The full update dialog: the version, its [changelog] and "Update", which starts the store's flow
     * (a failed flow is logged and toasted by ActionLambda kind 6). A [critical] update cannot be put off.
     */
    fun show(host: AppCompatActivity, info: UpdateInfo, changelog: String, critical: Boolean) {
        val dialog = MaterialAlertDialogBuilder(host)
            .setTitle(host.getString(R.string.update_available, info.version))
            .setMessage(changelog)
            .setCancelable(!critical)
            .setPositiveButton(R.string.update_action) { _, _ -> RuStoreUpdateClient.startUpdateFlow(host, info, ActionLambda(host, 6)) }
        if (!critical) dialog.setNegativeButton(R.string.update_later, null)
        dialog.show()
    }
}
