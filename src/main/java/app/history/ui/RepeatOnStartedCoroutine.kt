/*
 * Keeps the history list in step with the database while the screen is at least started. The class
 * wraps the extension function so it can be passed to lifecycleScope.launch. Each emission
 * replaces the activity's records and redraws the screen.
 */
package app.history.ui

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import ru.s8.price.R
import ru.s8.price.history.OrderHistoryActivity

/** The history screen's live list, as a coroutine body for lifecycleScope.launch. */
class RepeatOnStartedCoroutine(private val activity: OrderHistoryActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.repeatOnStartedCoroutine()
}

private suspend fun OrderHistoryActivity.repeatOnStartedCoroutine() {
    repeatOnLifecycle(Lifecycle.State.STARTED) {
        try {
            // repeatOnLifecycle restarts this collection each time the screen returns to STARTED
            // and cancels it when the screen drops below that state.
            orderHistoryDao.observeRecent(1000).collect { records ->
                this@repeatOnStartedCoroutine.records = records
                updateUi()
            }
        } catch (e: java.util.concurrent.CancellationException) {
            // Cancellation is rethrown so that leaving STARTED stops collecting normally instead
            // of showing the load error.
            throw e
        } catch (_: Exception) {
            // Если Room-flow упадёт, показываем понятное сообщение вместо списка.
            val view = findViewById<TextView>(R.id.historyEmptyView)
            view.setText(R.string.history_error_load_failed)
            view.visibility = View.VISIBLE
            findViewById<View>(R.id.orderHistoryRecycler).visibility = View.GONE
        }
    }
}
