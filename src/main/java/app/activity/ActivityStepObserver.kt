package app.activity

/**
 * A lifecycle observer that runs [step] on [activity].
 */
class ActivityStepObserver(@Suppress("UNUSED_PARAMETER") kind: Int, private val step: ActivityStep, private val activity: LifecycleActivity) : Runnable {
    override fun run() = step.run(activity)
}
