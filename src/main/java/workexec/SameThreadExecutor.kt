package workexec

/** WorkManager's executor that runs each task on the calling thread. */
typealias SameThreadExecutor = androidx.work.impl.utils.SynchronousExecutor
