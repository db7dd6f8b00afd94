/*
 * Deletes one history record by fingerprint off the main thread, then clears the selection and
 * redraws the screen.
 */
package app.history.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.orderhistory.OrderHistoryRecord
import ru.s8.price.history.OrderHistoryActivity

internal suspend fun OrderHistoryActivity.deleteRecordAndRefreshCoroutine(
    rec: OrderHistoryRecord
) {
    withContext(Dispatchers.IO) {
        orderHistoryDao.deleteRecord(rec.orderFingerprint)
    }
    selectedOrderId = null
    updateUi()
}
