package app.history.ui

import android.text.InputType
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.orderhistory.OrderHistoryRecord
import app.ui.dp
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import ru.s8.price.R
import ru.s8.price.history.OrderHistoryActivity

/**
 * The detail pane's buttons for [record]: kind 0 asks for the real fare and saves it as a manual
 * fact, kind 1 deletes the order.
 */
class OrderActionClickListener(
    private val activity: OrderHistoryActivity,
    private val record: OrderHistoryRecord,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val edit = EditText(activity)
                edit.inputType = InputType.TYPE_CLASS_NUMBER
                edit.setHint(R.string.history_fact_hint)
                record.actualPrice?.takeIf { it > 0 }?.let { edit.setText(it.toString()) }
                val padding = dp(activity, 20)
                edit.setPadding(padding, padding, padding, padding)
                val dialog = MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.history_fact_button)
                    .setView(edit)
                    .setPositiveButton(R.string.history_fact_save, null)
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
                // Set after show so a tap does not close the dialog: the save closes it on success
                // and re-enables the button on failure.
                val save = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                save.setOnClickListener {
                    save.isEnabled = false
                    val price = edit.text.toString().trim().toIntOrNull()?.takeIf { it > 0 }
                    activity.lifecycleScope.launch { activity.saveFactDialogCoroutine(dialog, edit, record, price) }
                }
            }
            else -> activity.lifecycleScope.launch { activity.deleteRecordAndRefreshCoroutine(record) }
        }
    }
}
