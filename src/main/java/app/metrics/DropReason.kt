package app.metrics

/** Why events were dropped, as the event store's cleanup records it. */
typealias DropReason = b1.c_2
