package app.constraints

import androidx.work.Logger

/** WorkManager's tracker of one system state (battery, network, idle) that constraint controllers listen to. */
typealias ConstraintTracker<T> = androidx.work.impl.constraints.trackers.ConstraintTracker<T>

/** WorkManager's tracker of whether the battery is not low. */
typealias BatteryNotLowTracker = androidx.work.impl.constraints.trackers.BatteryNotLowTracker

/** The log tag the trackers write under. */
object TrackerTags {
    val TAG: String = Logger.tagWithPrefix("ConstraintTracker")
}
