package app.persistence

/** The SQLite event store, under the name the upload backend uses. */
typealias EventStore = f1.p_2
