package app.widget

import android.content.Context
import android.widget.ListView

/**
 * A drop-down list whose hover state is resolved by a posted [hoverResolver].
 */
open class DropDownList(context: Context) : ListView(context) {
    @JvmField var hoverResolver: Runnable? = null

    public override fun drawableStateChanged() = super.drawableStateChanged()
}
