package animation

/**
 * An animation that a [FrameAnimationHandler] advances each frame.
 */
interface FrameCallbackTarget
