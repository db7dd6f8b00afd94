package activityflow

/**
 * Runs its [action] the first time it is triggered, and never again.
 */
class StateTrigger(private val action: Runnable) {
    private var fired = false

    companion object {
        @JvmStatic
        fun trigger(trigger: StateTrigger) = synchronized(trigger) {
            if (!trigger.fired) {
                trigger.fired = true
                trigger.action.run()
            }
        }
    }
}
