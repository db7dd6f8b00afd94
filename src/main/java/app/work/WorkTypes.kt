package app.work

/** WorkManager's logger. */
typealias Logger = androidx.work.Logger

/** The kind of network a piece of work requires. */
typealias NetworkType = androidx.work.NetworkType
