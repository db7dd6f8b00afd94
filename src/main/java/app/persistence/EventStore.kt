package app.persistence

/** The SQLite event store that the upload backend reads and writes. */
typealias EventStore = f1.p_2
