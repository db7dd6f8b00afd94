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

/** The state the tracker last told its listeners; the first listener sets it from the tracker's initialState. */
@Suppress("UNCHECKED_CAST")
var <T> ConstraintTracker<T>.currentState: T
    get() = ViewSupport.hidden(this, "currentState") as T
    set(value) = ViewSupport.setHidden(this, "currentState", value)
