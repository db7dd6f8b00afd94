package animation

import android.view.Choreographer

/**
 * Runs [runnable] on the next Choreographer frame.
 */
class FrameCallbackAdapter(private val runnable: Runnable) : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) = runnable.run()
}
