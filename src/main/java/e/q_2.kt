package e

/**
 * A lifecycle step to run on an activity.
 */
fun interface q_2 {
    fun run(activity: g_2)
}
