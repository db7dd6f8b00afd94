/*
 * Holds the per-animation state of a spring-driven float and the damped-spring math that steps it;
 * every instance shares the one FrameAnimationHandler kept in the companion. Spring.updateValues
 * takes a value, a speed and the elapsed milliseconds, and returns the new position and speed in
 * closed form rather than by small integration steps.
 */
package animation

import androidx.dynamicanimation.animation.SpringForce
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * A spring-driven animation of one float property.
 */
abstract class PhysicsAnimation : FrameCallbackTarget {
    /** A damped spring toward [finalPosition]; [updateValues] steps it by a time in ms. */
    class Spring(private val stiffness: Double, private val dampingRatio: Double) {
        @JvmField var finalPosition = 0.0
        @JvmField var velocityThreshold = 0.01
        @JvmField var valueThreshold = 0.001

        fun updateValues(value: Float, velocity: Double, deltaTime: Long): MassState {
            // Milliseconds to seconds: a 16 ms frame gives t = 0.016.
            val t = deltaTime / 1000.0
            // The angular frequency for unit mass; the default medium stiffness of 1500 gives
            // about 38.7.
            val omega = sqrt(stiffness)
            // The motion is solved on the offset from finalPosition, which is added back to each
            // result.
            val x0 = value - finalPosition
            // Critically damped motion when the ratio is 1, underdamped below it.
            return if (dampingRatio >= 1.0) {
                val b = velocity + omega * x0
                val x = (x0 + b * t) * exp(-omega * t)
                val v = (b - omega * (x0 + b * t)) * exp(-omega * t)
                MassState((x + finalPosition).toFloat(), v.toFloat())
            } else {
                // The damped frequency; with the default ratio of 0.5 it is omega times about
                // 0.866, so this spring overshoots before settling.
                val wd = omega * sqrt(1 - dampingRatio * dampingRatio)
                val c = (dampingRatio * omega * x0 + velocity) / wd
                val e = exp(-dampingRatio * omega * t)
                val x = e * (x0 * Math.cos(wd * t) + c * Math.sin(wd * t))
                // The time derivative of x: the decay rate times x, plus the decay factor times
                // the derivative of the cosine and sine part.
                val v = x * -dampingRatio * omega + e * (-wd * x0 * Math.sin(wd * t) + wd * c * Math.cos(wd * t))
                MassState((x + finalPosition).toFloat(), v.toFloat())
            }
        }
    }

    /** A position and speed. */
    class MassState(@JvmField val value: Float, @JvmField val velocity: Float)

    @JvmField var lastFrameTime = 0L
    @JvmField var value = 0f
    @JvmField var velocity = 0f
    @JvmField var endRequested = false
    @JvmField var pendingPosition = Float.MAX_VALUE
    /**
     * The bounds start out covering the whole float range.
     */
    @JvmField var minValue = -Float.MAX_VALUE
    @JvmField var maxValue = Float.MAX_VALUE
    @JvmField var running = false
    @JvmField var startValueSet = false
    @JvmField val endListeners = ArrayList<AnimationEndListener?>()
    @JvmField val spring = Spring(SpringForce.STIFFNESS_MEDIUM.toDouble(), SpringForce.DAMPING_RATIO_MEDIUM_BOUNCY.toDouble())

    /** Writes [value] to the animated property. */
    abstract fun setPropertyValue(value: Float)

    companion object {
        // One handler serves every animation of every subclass.
        private val handler = FrameAnimationHandler()

        @JvmStatic
        fun getAnimationHandler() = handler
    }
}
