package dropdown

import com.google.android.material.textfield.TextInputLayout

/**
 * Shows or hides the end icon of [layout].
 */
open class EndIconDelegate(@JvmField val layout: TextInputLayout) {
    open fun refreshEndIcon(shown: Boolean) {
        layout.isEndIconVisible = shown
    }
}
