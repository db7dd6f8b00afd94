package coroutines

/** The coroutine Job under the name the app's callers use. */
typealias CoroutineJob = kotlinx.coroutines.Job
