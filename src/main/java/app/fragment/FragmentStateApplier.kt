package app.fragment

/**
 * Applies fragment state changes; [apply] applies one.
 */
fun interface FragmentStateApplier {
    fun apply(change: FragmentStateChanges.Change)
}
