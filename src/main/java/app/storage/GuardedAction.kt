package app.storage

/** Work that the upload backend does under the event store's guard. */
typealias GuardedAction = g1.b_2<Any?>
