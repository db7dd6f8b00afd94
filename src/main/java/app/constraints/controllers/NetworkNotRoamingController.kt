/*
 * Matches work requiring a NOT_ROAMING network and reports it unmet unless the tracked
 * NetworkState is connected and not roaming.
 */
package app.constraints.controllers

import app.constraints.ConstraintTracker
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.constraints.NetworkState
import androidx.work.Logger
import androidx.work.NetworkType

/**
 * [ConstraintController] for [NetworkType.NOT_ROAMING] connectivity.
 */
class NetworkNotRoamingController(tracker: ConstraintTracker<NetworkState>) :
    ConstraintController<NetworkState>(tracker) {
    override val constraintId: Int = 7
    public override fun hasConstraint(workSpec: WorkSpec): Boolean {
        return workSpec.constraints.requiredNetworkType == NetworkType.NOT_ROAMING
    }

    public override fun isConstrained(value: NetworkState): Boolean {
        // Example: connected while roaming gives false || true, so the work stays constrained; any
        // disconnected state is constrained before roaming is looked at.
        return !value.isConnected || !value.isNotRoaming
    }

    companion object {
        private val TAG: String = Logger.tagWithPrefix("NetworkNotRoamingCtrlr")
    }
}
