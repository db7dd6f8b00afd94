package app.constraints.controllers

import app.constraints.ConstraintTracker
import androidx.work.impl.model.WorkSpec

/**
 * A controller for a particular [Constraints].
 */
abstract class ConstraintController<T>(val tracker: ConstraintTracker<T>) {

    /**
     * Identifier of the constraint handled by this controller.
     */
    abstract val constraintId: Int

    /**
     * Checks to see if the passed [WorkSpec] is constrained by the controller's [Constraints].
     */

    abstract fun hasConstraint(workSpec: WorkSpec): Boolean

    /**
     * Returns whether the tracked [value] leaves the constraint unmet.
     */
    abstract fun isConstrained(value: T): Boolean


}
