package app.sheet

import android.view.View
import app.tasks.CallbackRunnable
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * Settles a bottom sheet of [behavior] on [view] toward [targetState]: CallbackRunnable kind 4 runs on
 * each animation frame while the behavior's drag helper keeps the sheet moving.
 */
class SheetSettler(@JvmField val behavior: BottomSheetBehavior<*>, private val view: View) {
    @JvmField var posted = false
    @JvmField var targetState = 0

    /** Aims at [state] and posts the next settle step unless one is already posted. */
    fun settleTo(state: Int) {
        targetState = state
        if (!posted) {
            view.postOnAnimation(CallbackRunnable(this, 4))
            posted = true
        }
    }
}
