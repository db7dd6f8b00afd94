package app.work

/**
 * The state a constraint tracker holds; [currentState] is what it hands its listeners.
 */
class ConstraintTrackerState(@JvmField var currentState: Any?)
