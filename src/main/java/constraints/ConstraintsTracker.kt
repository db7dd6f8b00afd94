package constraints

import androidx.work.impl.constraints.WorkConstraintsTrackerImpl
import androidx.work.impl.constraints.trackers.Trackers
import androidx.work.impl.model.WorkSpec

/**
 * Tells whether a work spec's constraints hold now, from WorkManager's [trackers].
 */
class ConstraintsTracker(@JvmField val trackers: Trackers) {
    fun constraintsMet(spec: WorkSpec): Boolean {
        val tracker = WorkConstraintsTrackerImpl(trackers, null)
        tracker.replace(listOf(spec))
        return tracker.areAllConstraintsMet(spec.id).also { tracker.reset() }
    }
}
