package accessibility

import android.view.View

/** An accessibility command on a view: the swipe-dismiss action of SwipeDismissBehavior. */
interface ViewCommand {
    fun dismissView(v: View): Boolean
}
