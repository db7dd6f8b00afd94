package animation

import android.animation.ValueAnimator
import choreography.ChoreographerProvider

/**
 * Drives the registered animations frame by frame (RunnableDispatcher kind 19 runs one frame).
 */
class FrameAnimationHandler {
    /** The frame step: its [owner] is the handler it advances. */
    class FrameTicker(@JvmField val owner: FrameAnimationHandler)

    /** The duration-scale listener registered while animations run. */
    class ScaleListenerHolder {
        @JvmField var listener: ValueAnimator.DurationScaleChangeListener? = null
    }

    @JvmField val callbacks = ArrayList<FrameCallbackTarget?>()
    @JvmField val delayedStartTimes = HashMap<FrameCallbackTarget, Long>()
    @JvmField var listDirty = false
    @JvmField var durationScale = 1f
    @JvmField val frameCallback = FrameTicker(this)
    @JvmField val scaleListenerHolder = ScaleListenerHolder()
    @JvmField val frameProvider = ChoreographerProvider()
    /** The frame step to post, RunnableDispatcher kind 19 on this handler. */
    lateinit var frameRunnable: Runnable
}
