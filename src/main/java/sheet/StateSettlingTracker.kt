package sheet

import com.google.android.material.sidesheet.SideSheetBehavior

/**
 * Settles a side sheet of [behavior] toward [targetState]; [continueSettlingToState] posts the next
 * settle step (RunnableDispatcher kind 21) through [post] unless one is already posted.
 */
class StateSettlingTracker(@JvmField val behavior: SideSheetBehavior<*>, private val post: (StateSettlingTracker) -> Unit) {
    @JvmField var posted = false
    @JvmField var targetState = 0

    fun continueSettlingToState(state: Int) {
        targetState = state
        if (!posted) {
            post(this)
            posted = true
        }
    }
}
