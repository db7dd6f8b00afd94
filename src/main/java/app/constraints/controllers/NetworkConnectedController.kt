/*
 * Matches work whose required network type is CONNECTED and checks it against the tracked
 * NetworkState; constraintId 7 is shared with the metered, not-roaming and unmetered controllers.
 */
package app.constraints.controllers

import app.constraints.ConstraintTracker
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.constraints.NetworkState
import androidx.work.NetworkType

/**
 * Network [ConstraintController] that listens for [NetworkState].
 */
class NetworkConnectedController(tracker: ConstraintTracker<NetworkState>) :
    ConstraintController<NetworkState>(tracker) {
    override val constraintId: Int = 7
    public override fun hasConstraint(workSpec: WorkSpec): Boolean {
        return workSpec.constraints.requiredNetworkType == NetworkType.CONNECTED
    }

    public override fun isConstrained(value: NetworkState): Boolean {
        // Both flags must hold: a connected but unvalidated network still leaves the work
        // constrained.
        return !(value.isConnected && value.isValidated)
    }
}
