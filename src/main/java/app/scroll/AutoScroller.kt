package app.scroll

import android.view.View

/**
 * Scrolls [target] while a touch rests near its edge; CallbackRunnable kind 6 runs each frame while
 * [animating] is set.
 */
abstract class AutoScroller(@JvmField val target: View, @JvmField val scroller: RampScroller) {
    @JvmField var animating = false
    @JvmField var needsReset = false
    @JvmField var needsCancel = false

    /** Whether the target can still scroll the way the ramp is going. */
    abstract fun shouldAnimate(): Boolean

    /** Scrolls the target by [delta] pixels. */
    abstract fun scrollTargetBy(delta: Int)
}
