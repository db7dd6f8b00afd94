package fragments

import android.os.Bundle

/**
 * A fragment whose saved view state waits in [pendingState] until [childManager] restores it.
 */
class SavedStateFragment(@JvmField val childManager: ChildManager) {
    @JvmField var pendingState: Bundle? = null

    /** Restores saved view state into its [stateStore]. */
    class ChildManager(@JvmField val stateStore: StateStore)

    fun interface StateStore {
        fun restore(state: Bundle?)
    }
}
