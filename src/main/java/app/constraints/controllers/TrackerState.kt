package app.constraints.controllers

import androidx.work.impl.constraints.ConstraintListener as TrackerListener
import app.constraints.ConstraintTracker
import app.view.ViewSupport

/** The tracker's lock, which guards its listeners and its state. */
val ConstraintTracker<*>.lock: Any
    get() = ViewSupport.hidden(this, "lock")!!

/** The listeners the tracker tells of each new state. */
@Suppress("UNCHECKED_CAST")
val <T> ConstraintTracker<T>.listeners: LinkedHashSet<TrackerListener<T>>
    get() = ViewSupport.hidden(this, "listeners") as LinkedHashSet<TrackerListener<T>>

/** The state the tracker last told its listeners, read by [computeInitialState] when the first listener comes. */
@Suppress("UNCHECKED_CAST")
var <T> ConstraintTracker<T>.InitialState: T
    get() = ViewSupport.hidden(this, "currentState") as T
    set(value) = ViewSupport.setHidden(this, "currentState", value)

/** Reads the system state the tracker starts from. */
fun <T> ConstraintTracker<T>.computeInitialState(): T = initialState
