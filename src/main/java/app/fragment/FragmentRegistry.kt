package app.fragment

import androidx.fragment.app.FragmentManager

/**
 * Runs the pending transactions of [manager].
 */
class FragmentRegistry(private val manager: FragmentManager) {
    /** Executes what is pending now; returns whether anything ran. */
    @Suppress("UNUSED_PARAMETER")
    fun executePendingActions(allowStateLoss: Boolean): Boolean = manager.executePendingTransactions()
}
