/*
 * Matches work that requires charging and judges it by a Boolean charging state from the tracker.
 */
package app.constraints.controllers

import app.constraints.ConstraintTracker
import androidx.work.impl.model.WorkSpec

class BatteryChargingController(tracker: ConstraintTracker<Boolean>) :
    ConstraintController<Boolean>(tracker) {
    override val constraintId: Int = 6

    override fun hasConstraint(workSpec: WorkSpec): Boolean {
        return workSpec.constraints.requiresCharging()
    }

    override fun isConstrained(value: Boolean): Boolean {
        // A false tracked value leaves the constraint unmet.
        return !value
    }
}
