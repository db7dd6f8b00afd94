package app.metrics

/** Why events were dropped, under the name the event store's cleanup uses. */
typealias DropReason = b1.c_2
