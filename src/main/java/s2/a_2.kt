package s2

/** A worker's result future, which the constraint-tracking step waits on. */
typealias a_2 = com.google.common.util.concurrent.ListenableFuture<androidx.work.ListenableWorker.Result>
