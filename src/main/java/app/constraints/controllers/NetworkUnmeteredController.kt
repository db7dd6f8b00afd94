package app.constraints.controllers

import android.os.Build
import app.constraints.ConstraintTracker
import app.model.WorkSpec
import app.network.NetworkState
import app.work.NetworkType

/**
 * [ConstraintController] for [NetworkType.UNMETERED] connectivity.
 */
class NetworkUnmeteredController(tracker: ConstraintTracker<NetworkState>) :
    ConstraintController<NetworkState>(tracker) {
    override val constraintId: Int = 7
    public override fun hasConstraint(workSpec: WorkSpec): Boolean {
        val requiredNetworkType = workSpec.constraints.requiredNetworkType
        // TEMPORARILY_UNMETERED counts only on API level R and above; below that, such work is not
        // constrained here.
        return (
            requiredNetworkType == NetworkType.UNMETERED ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                requiredNetworkType == NetworkType.TEMPORARILY_UNMETERED
            )
    }

    /**
     * Unmet when disconnected or metered.
     */
    public override fun isConstrained(value: NetworkState): Boolean {
        return !value.isConnected || value.isMetered
    }
}
