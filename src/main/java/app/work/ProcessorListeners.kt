package app.work

import androidx.work.impl.ExecutionListener

/**
 * The work processor's listeners: each is told when a work item's execution ends; [lock] guards them.
 */
class ProcessorListeners {
    @JvmField val lock = Any()
    @JvmField val listeners = ArrayList<ExecutionListener>()
}
