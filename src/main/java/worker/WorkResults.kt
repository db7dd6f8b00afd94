package worker

import androidx.work.ListenableWorker

/** A worker's failed result. */
typealias FailureResult = ListenableWorker.Result.Failure

/** A worker's result asking to run again later. */
typealias RetryResult = ListenableWorker.Result.Retry
