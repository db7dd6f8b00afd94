package H0

import androidx.work.impl.model.WorkGenerationalId

/**
 * The work processor's listeners: each is told when a work item's execution ends; [k] guards them.
 */
class s_2 {
    @JvmField val k = Any()
    @JvmField val j = ArrayList<Listener>()

    fun interface Listener {
        fun b(id: WorkGenerationalId, needsReschedule: Boolean)
    }
}
