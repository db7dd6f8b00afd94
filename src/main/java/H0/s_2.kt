package H0

import P0.k

/**
 * The work processor's listeners: each is told when a work item's execution ends; [k] guards them.
 */
class s_2 {
    @JvmField val k = Any()
    @JvmField val j = ArrayList<Listener>()

    fun interface Listener {
        fun b(id: k, needsReschedule: Boolean)
    }
}
