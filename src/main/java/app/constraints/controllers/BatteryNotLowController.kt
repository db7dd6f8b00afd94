/*
 * Matches work that requires a battery that is not low, judged by the Boolean state from
 * BatteryNotLowTracker.
 */
package app.constraints.controllers

import app.constraints.BatteryNotLowTracker
import androidx.work.impl.model.WorkSpec

class BatteryNotLowController(tracker: BatteryNotLowTracker) :
    ConstraintController<Boolean>(tracker) {
    override val constraintId: Int = 5

    override fun hasConstraint(workSpec: WorkSpec): Boolean {
        return workSpec.constraints.requiresBatteryNotLow()
    }

    override fun isConstrained(value: Boolean): Boolean {
        // A false tracked value leaves the constraint unmet.
        return !value
    }
}
