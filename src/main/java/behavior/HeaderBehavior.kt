package behavior

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.OverScroller
import androidx.coordinatorlayout.widget.CoordinatorLayout

/**
 * A behavior for a scrolling header (Material's package-private HeaderBehavior): a fling runs on its
 * scroller, each step moves the header, and the end of the fling is reported.
 */
abstract class HeaderBehavior<V : View>(context: Context?, attrs: AttributeSet?) : CoordinatorLayout.Behavior<V>(context, attrs) {
    @JvmField
    var scroller: OverScroller? = null

    abstract fun setHeaderTopBottomOffset(parent: CoordinatorLayout, header: V, newOffset: Int): Int

    abstract fun onFlingFinished(parent: CoordinatorLayout, layout: V)
}
