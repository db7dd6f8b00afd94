package animation

/**
 * Told when an animation ends.
 */
fun interface AnimationEndListener {
    fun onAnimationEnd(canceled: Boolean, value: Float, velocity: Float)
}
