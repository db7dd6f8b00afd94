package constraints

import androidx.work.impl.constraints.WorkConstraintsCallback
import androidx.work.impl.constraints.WorkConstraintsTrackerImpl
import androidx.work.impl.model.WorkSpec
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

/**
 * Reports a work spec's constraint changes to a callback while a job runs.
 */
object ConstraintListening {
    /** Tracks [spec] on [dispatcher], telling [callback], until the returned job is cancelled. */
    @JvmStatic
    fun listen(tracker: ConstraintsTracker, spec: WorkSpec, dispatcher: CoroutineDispatcher, callback: WorkConstraintsCallback): Job =
        CoroutineScope(dispatcher).launch {
            val listening = WorkConstraintsTrackerImpl(tracker.trackers, callback)
            listening.replace(listOf(spec))
            try {
                awaitCancellation()
            } finally {
                listening.reset()
            }
        }
}
