package s2

/** A worker's result future, under the name the constraint-tracking step uses. */
typealias a_2 = com.google.common.util.concurrent.ListenableFuture<androidx.work.ListenableWorker.Result>
