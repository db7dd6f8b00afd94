package app.model

/** WorkManager's record of one piece of work, whose constraints the constraint controllers read. */
typealias WorkSpec = androidx.work.impl.model.WorkSpec
