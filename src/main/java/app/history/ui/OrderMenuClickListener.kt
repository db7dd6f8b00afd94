package app.history.ui

import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import ru.s8.price.R
import ru.s8.price.history.OrderHistoryActivity

/**
 * Menu handler: action 0 opens the city filter, any other action clears the history after its warning.
 */
class OrderMenuClickListener(val activity: OrderHistoryActivity, val action: Int) :
    android.view.MenuItem.OnMenuItemClickListener {
    /**
     * The tapped item is ignored; the action passed in decides what happens.
     */
    override fun onMenuItemClick(item: android.view.MenuItem): Boolean {
        return when (action) {
            0 -> {
                val options = buildList {
                    add(activity.getString(R.string.history_all_cities))
                    // Index 0 is "all cities". Non-blank distinct cities follow in reverse order
                    // of first appearance.
                    activity.records.mapNotNull { it.city.takeIf(String::isNotBlank) }.distinct().reversed().forEach { add(it) }
                }
                // A filter city that is no longer in the list falls back to index 0.
                val current = if (activity.selectedCity.isBlank()) 0 else options.indexOf(activity.selectedCity).takeIf { it >= 0 } ?: 0
                MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.history_city_filter)
                    .setSingleChoiceItems(options.toTypedArray(), current) { dialog, which ->
                        activity.selectedCity = if (which == 0) "" else options[which]
                        dialog.dismiss()
                        activity.updateUi()
                    }
                    .show()
                true
            }

            else -> {
                // The history is cleared only through OK; Cancel leaves it.
                MaterialAlertDialogBuilder(activity)
                    .setMessage(R.string.history_delete_warning)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok) { dialog, _ ->
                        dialog.dismiss()
                        activity.lifecycleScope.launch { activity.resetHistoryCoroutine() }
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
                true
            }
        }
    }
}
