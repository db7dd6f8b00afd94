package app.history.ui

import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog as b_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.orderhistory.OrderHistoryRecord
import ru.s8.price.R
import ru.s8.price.history.OrderHistoryActivity

internal suspend fun OrderHistoryActivity.saveFactDialogCoroutine(
    dlg: b_2,
    edit: EditText,
    rec: OrderHistoryRecord,
    minutes: Int?
) {
    try {
        val updated = withContext(Dispatchers.IO) {
            val dao = orderHistoryDao
            val now = System.currentTimeMillis()
            // minutes!! throws inside the try when minutes is null, so a missing value ends in the
            // error branch.
            dao.saveManualFact(
                fingerprint = rec.orderFingerprint,
                price = minutes!!,
                now = now
            )
        }

        // Any count other than 1 counts as failure and reaches the error branch below.
        if (updated != 1) {
            throw IllegalStateException("Record no longer exists")
        }

        dlg.dismiss()
        Toast.makeText(this@saveFactDialogCoroutine, R.string.history_toast_fact_saved, Toast.LENGTH_SHORT).show()

        withContext(Dispatchers.IO) { clearCache(this@saveFactDialogCoroutine) }

    } catch (e: java.util.concurrent.CancellationException) {
        // Rethrown so cancellation is not shown as a save error.
        throw e
    } catch (_: Exception) {
        edit.error = getString(R.string.history_toast_fact_error)
        // Re-enable the dialog's button so the user can try again
        dlg.getButton(b_2.BUTTON_POSITIVE).isEnabled = true
    }
}
