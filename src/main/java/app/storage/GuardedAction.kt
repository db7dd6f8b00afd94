package app.storage

/** Work done under the event store's guard, under the name the upload backend uses. */
typealias GuardedAction = g1.b_2<Any?>
