@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.pricing

import android.content.Context
import android.view.KeyEvent
import android.widget.CompoundButton
import com.google.android.material.chip.Chip
import ru.s8.price.SettingsActivity

/**
 * kind picks the action. Values 0 and 1 require owner to be a SettingsActivity, and any other
 * value requires a Chip.
 */
class SettingsCheckedChangeListener(
    val owner: KeyEvent.Callback,
    val kind: Int
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        when (kind) {
            // This toggle is saved on every change.
            0 -> {
                (owner as SettingsActivity).getSharedPreferences("yareader_prefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("beta_taxi_web_price", isChecked).apply()
            }
            1 -> {
                val settingsActivity = owner as SettingsActivity
                // While the activity fills its fields (updatingFields), the change is not written to preferences.
                if (!settingsActivity.updatingFields) {
                    settingsActivity.getSharedPreferences("yareader_prefs", Context.MODE_PRIVATE).edit()
                        .putBoolean("hide_widget_outside_order_screen", isChecked).apply()
                }
            }
            else -> {
                val chip = owner as Chip
                // Updates the chip group's selection first, then notifies the chip's own listener
                chip.onCheckedChangeListenerInternal?.onCheckedChanged(chip, isChecked)
                chip.onCheckedChangeListener?.onCheckedChanged(compoundButton, isChecked)
            }
        }
    }
}
