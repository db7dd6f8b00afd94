package accessibility.screen

/** An action that sets a controller flag when an item is bound. */
fun interface ControllerFlagAction {
    fun invoke()
}
