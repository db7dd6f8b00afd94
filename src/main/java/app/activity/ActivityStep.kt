package app.activity

/**
 * A lifecycle step to run on an activity.
 */
fun interface ActivityStep {
    fun run(activity: LifecycleActivity)
}
