package X

import e.g_2
import e.q_2 as ActivityStep

/**
 * A lifecycle observer that runs [step] on [activity].
 */
class q_2(@Suppress("UNUSED_PARAMETER") kind: Int, private val step: ActivityStep, private val activity: g_2) : Runnable {
    override fun run() = step.run(activity)
}
