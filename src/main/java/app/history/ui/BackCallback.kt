package app.history.ui

import androidx.activity.OnBackPressedCallback
import ru.s8.price.history.OrderHistoryActivity

/**
 * Back on the history screen while an order's detail pane shows (kind 0, the only one): closes the
 * pane and shows the list again. updateUi enables it only while the pane shows.
 */
class BackCallback(private val activity: OrderHistoryActivity, private val kind: Int) : OnBackPressedCallback(false) {
    override fun handleOnBackPressed() {
        activity.selectedOrderId = null
        activity.updateUi()
    }
}
