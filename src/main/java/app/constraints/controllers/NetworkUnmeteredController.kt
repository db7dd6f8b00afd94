/*
 * Matches work requiring an unmetered network and reports it unmet when the tracked NetworkState
 * is disconnected or metered.
 */
package app.constraints.controllers

import android.os.Build
import app.constraints.ConstraintTracker
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.constraints.NetworkState
import androidx.work.NetworkType

/**
 * [ConstraintController] for [NetworkType.UNMETERED] connectivity.
 */
class NetworkUnmeteredController(tracker: ConstraintTracker<NetworkState>) :
    ConstraintController<NetworkState>(tracker) {
    override val constraintId: Int = 7
    public override fun hasConstraint(workSpec: WorkSpec): Boolean {
        val requiredNetworkType = workSpec.constraints.requiredNetworkType
        // Because && binds tighter than ||, TEMPORARILY_UNMETERED counts only on SDK R or newer;
        // below R only UNMETERED matches.
        return (
            requiredNetworkType == NetworkType.UNMETERED ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                requiredNetworkType == NetworkType.TEMPORARILY_UNMETERED
            )
    }

    public override fun isConstrained(value: NetworkState): Boolean {
        // Connected and metered yields true, so the work is constrained.
        return !value.isConnected || value.isMetered
    }
}
