package app.history.ui

import android.view.View
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ru.s8.price.R
import ru.s8.price.history.OrderHistoryActivity

/**
 * The history screen's clicks: kind 0 the toolbar's back arrow (closes the detail pane, else the
 * screen), kind 1 the period picker, kind 2 the empty view (drops the period, city and fact filters
 * and shows every order again).
 */
class HistoryClickListener(private val activity: OrderHistoryActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> activity.onBackPressedDispatcher.onBackPressed()
            1 -> {
                // The same days the period button names: 1, 7, 30 and 0 for all time.
                val days = intArrayOf(1, 7, 30, 0)
                val labels = arrayOf(
                    activity.getString(R.string.history_period_1d),
                    activity.getString(R.string.history_period_7d),
                    activity.getString(R.string.history_period_30d),
                    activity.getString(R.string.history_period_all),
                )
                MaterialAlertDialogBuilder(activity)
                    .setSingleChoiceItems(labels, days.indexOf(activity.selectedPeriodDays).coerceAtLeast(0)) { dialog, which ->
                        activity.selectedPeriodDays = days[which]
                        dialog.dismiss()
                        activity.updateUi()
                    }
                    .show()
            }
            else -> {
                activity.selectedPeriodDays = 0
                activity.selectedCity = ""
                activity.selectedFactFilter = R.id.fact_all
                activity.findViewById<ChipGroup>(R.id.factFilterGroup).check(R.id.fact_all)
                activity.updateUi()
            }
        }
    }
}
