/*
 * Matches work requiring a METERED network and reports it unmet unless the tracked NetworkState is
 * both connected and metered.
 */
package app.constraints.controllers

import app.constraints.ConstraintTracker
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.constraints.NetworkState
import androidx.work.Logger
import androidx.work.NetworkType

/**
 * [ConstraintController] for [NetworkType.METERED] connectivity.
 */
class NetworkMeteredController(tracker: ConstraintTracker<NetworkState>) :
    ConstraintController<NetworkState>(tracker) {
    override val constraintId: Int = 7
    public override fun hasConstraint(workSpec: WorkSpec): Boolean {
        return workSpec.constraints.requiredNetworkType == NetworkType.METERED
    }

    public override fun isConstrained(value: NetworkState): Boolean {
        // Example: connected but unmetered gives false || true, so the work stays constrained; a
        // disconnected state is constrained regardless of metering.
        return !value.isConnected || !value.isMetered
    }

    companion object {
        private val TAG: String = Logger.tagWithPrefix("NetworkMeteredCtrlr")
    }
}
