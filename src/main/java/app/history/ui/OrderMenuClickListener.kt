/*
 * Carries out history-screen menu actions by reading and changing state on the owning
 * OrderHistoryActivity. The filter sets selectedCity and then calls updateUi. The export writes
 * the records to app-specific external storage and shares them through a FileProvider URI.
 * Clearing runs resetHistoryCoroutine in the activity's lifecycle scope.
 */
package app.history.ui

import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import ru.s8.price.R
import ru.s8.price.history.OrderHistoryActivity
import java.io.File

/**
 * Menu handler: action 0 opens the city filter, 2 shares the stored orders as a CSV file, any other
 * action clears the history after its warning.
 */
class OrderMenuClickListener(val activity: OrderHistoryActivity, val action: Int) :
    android.view.MenuItem.OnMenuItemClickListener {
    /**
     * The action comes from the constructor, not from item, so each menu entry gets its own
     * listener; every branch returns true to mark the click handled.
     */
    override fun onMenuItemClick(item: android.view.MenuItem): Boolean {
        return when (action) {
            0 -> {
                val options = buildList {
                    add(activity.getString(R.string.history_all_cities))
                    // Cities are non-blank and unique, ordered by first appearance with the last
                    // first-seen city on top; records from Казань, Уфа, Казань list Уфа, then
                    // Казань.
                    activity.records.mapNotNull { it.city.takeIf(String::isNotBlank) }.distinct().reversed().forEach { add(it) }
                }
                // The stored city is preselected; if it is unset or no longer in the records, the
                // "all cities" row at index 0 is used.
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

            2 -> {
                // Every stored order, one row each, in a file the share sheet can hand on.
                val file = File(File(activity.getExternalFilesDir(null), "exports").apply { mkdirs() }, "orders.csv")
                file.writeText(buildString {
                    appendLine("created_at,city,point_a,point_b,tariff,predicted_price,actual_price,distance_km,duration_min")
                    for (r in activity.records) {
                        // Every field, numbers included, is quoted with inner quotes doubled, so
                        // commas in addresses stay inside one column; a missing actual price
                        // becomes an empty quoted field.
                        appendLine(listOf(r.createdAt, r.city, r.pointA, r.pointB, r.tariffClass, r.predictedPrice, r.actualPrice ?: "",
                            r.predictedDistanceKm, r.predictedDurationMin).joinToString(",") { "\"" + it.toString().replace("\"", "\"\"") + "\"" })
                    }
                })
                // The FileProvider authority is the package name plus ".fileprovider", and the
                // read grant lets the receiving app open the URI.
                val intent = Intent(Intent.ACTION_SEND).setType("text/csv")
                    .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.history_menu_export)))
                true
            }

            else -> {
                // The history is cleared only through OK; Cancel leaves it.
                MaterialAlertDialogBuilder(activity)
                    .setMessage(R.string.history_delete_warning)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok) { dialog, _ ->
                        dialog.dismiss()
                        // The reset coroutine is tied to the activity's lifecycle and is cancelled
                        // if the activity is destroyed.
                        activity.lifecycleScope.launch { activity.resetHistoryCoroutine() }
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
                true
            }
        }
    }
}
