package app.activity

/**
 * An activity whose [lifecycle] takes observers through [Lifecycle.addObserver].
 */
open class LifecycleActivity {
    @JvmField val lifecycle = Lifecycle()

    /** The observers of the activity's lifecycle; [addObserver] adds one. */
    class Lifecycle {
        @JvmField val observers = ArrayList<Any>()

        fun addObserver(observer: Any) {
            observers.add(observer)
        }
    }
}
