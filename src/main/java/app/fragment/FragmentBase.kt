package app.fragment

/**
 * A fragment's lazily made animation state.
 */
open class FragmentBase {
    @JvmField var animationInfo: Any? = null

    /** Returns the animation state, making it first when there is none. */
    fun ensureAnimationInfo(): Any = animationInfo ?: Any().also { animationInfo = it }
}
