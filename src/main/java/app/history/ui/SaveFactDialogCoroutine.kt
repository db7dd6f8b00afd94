/*
 * Saves a manually entered fact price for one history record from inside a dialog. The write runs
 * on the IO dispatcher, and any result other than exactly one updated row counts as a failure. On
 * success the dialog closes, a toast is shown, and pending orders are synced. Any failure marks
 * the edit field with an error and re-enables the positive button.
 */
package app.history.ui

import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.orderhistory.OrderHistoryRecord
import ru.s8.price.R
import ru.s8.price.history.OrderHistoryActivity

internal suspend fun OrderHistoryActivity.saveFactDialogCoroutine(
    dialog: AlertDialog,
    edit: EditText,
    record: OrderHistoryRecord,
    price: Int?
) {
    try {
        val updated = withContext(Dispatchers.IO) {
            val dao = orderHistoryDao
            val now = System.currentTimeMillis()
            // price!! throws inside the try when price is null, so a missing value ends in the
            // error branch.
            dao.saveManualFact(
                fingerprint = record.orderFingerprint,
                price = price!!,
                now = now
            )
        }

        // Zero updated rows means the record was deleted in the meantime, and throwing here routes
        // that case to the error branch.
        if (updated != 1) {
            throw IllegalStateException("Record no longer exists")
        }

        dialog.dismiss()
        Toast.makeText(this@saveFactDialogCoroutine, R.string.history_toast_fact_saved, Toast.LENGTH_SHORT).show()

        withContext(Dispatchers.IO) { syncPendingOrders(this@saveFactDialogCoroutine) }

    } catch (e: java.util.concurrent.CancellationException) {
        throw e
    } catch (_: Exception) {
        edit.error = getString(R.string.history_toast_fact_error)
        // Re-enable the dialog's button so the user can try again
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
    }
}
