/*
 * Matches work that requires the device to be idle, judged by a Boolean state from the tracker.
 */
package app.constraints.controllers

import app.constraints.ConstraintTracker
import androidx.work.impl.model.WorkSpec

class IdleController(tracker: ConstraintTracker<Boolean>) : ConstraintController<Boolean>(tracker) {
    override val constraintId: Int = 9

    public override fun hasConstraint(workSpec: WorkSpec): Boolean {
        return workSpec.constraints.requiresDeviceIdle()
    }

    public override fun isConstrained(value: Boolean): Boolean {
        // The constraint is unmet whenever the tracked value is false.
        return !value
    }
}
