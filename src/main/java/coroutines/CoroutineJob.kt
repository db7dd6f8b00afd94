package coroutines

/** The coroutine Job: a cancellable piece of background work. */
typealias CoroutineJob = kotlinx.coroutines.Job
