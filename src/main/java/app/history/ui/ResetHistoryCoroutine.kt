/*
 * Clears all history off the main thread and drops the selection, without calling updateUi
 * afterwards.
 */
package app.history.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.s8.price.history.OrderHistoryActivity

internal suspend fun OrderHistoryActivity.resetHistoryCoroutine() {
    withContext(Dispatchers.IO) {
        orderHistoryDao.clearHistory()
    }
    selectedOrderId = null
}
