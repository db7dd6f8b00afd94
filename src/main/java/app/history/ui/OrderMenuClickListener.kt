package app.history.ui

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ru.s8.price.R
import ru.s8.price.history.OrderHistoryActivity

/**
 * Menu handler: action 0 opens the city filter, any other action shows the delete warning.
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
                val current = if (activity.city.isBlank()) 0 else options.indexOf(activity.city).takeIf { it >= 0 } ?: 0
                MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.history_city_filter)
                    .setSingleChoiceItems(options.toTypedArray(), current) { dialog, which ->
                        activity.city = if (which == 0) "" else options[which]
                        dialog.dismiss()
                        activity.reloadAndRender()
                    }
                    .show()
                true
            }

            else -> {
                // This only warns and deletes nothing; the dialog closes only via OK.
                MaterialAlertDialogBuilder(activity)
                    .setMessage(R.string.history_delete_warning)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                    .show()
                true
            }
        }
    }
}
