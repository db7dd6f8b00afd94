package e

/**
 * An activity whose [lifecycle] takes observers through [Lifecycle.a].
 */
open class g_2 {
    @JvmField val lifecycle = Lifecycle()

    /** The observers of the activity's lifecycle; [a] adds one. */
    class Lifecycle {
        @JvmField val observers = ArrayList<Any>()

        fun a(observer: Any) {
            observers.add(observer)
        }
    }
}
