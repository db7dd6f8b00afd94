package constraints

import androidx.work.Logger

/**
 * The log tag of the constraint-tracking worker.
 */
object ConstraintTrackingLog {
    @JvmField val TAG: String = Logger.tagWithPrefix("ConstraintTrkngWrkr")
}
