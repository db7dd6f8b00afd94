package dropdown

import android.widget.AutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout

/**
 * The end icon of a drop-down field: it is active while the popup of [autoCompleteView] shows.
 */
class DropdownDelegate(layout: TextInputLayout, @JvmField val autoCompleteView: AutoCompleteTextView) : EndIconDelegate(layout) {
    @JvmField var popupShown = false

    override fun refreshEndIcon(shown: Boolean) {
        layout.setEndIconActivated(shown)
    }
}
