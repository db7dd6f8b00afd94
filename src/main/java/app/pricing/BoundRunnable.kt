@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.pricing

import androidx.work.ListenableWorker
import androidx.work.impl.workers.ConstraintTrackingWorker
import com.google.common.util.concurrent.ListenableFuture

/**
 * Runs when the delegate worker's [result] is ready: the tracking worker retries when its constraints
 * stopped holding meanwhile, and otherwise takes that result.
 */
class BoundRunnable(
    @Suppress("UNUSED_PARAMETER") kind: Int,
    private val worker: ConstraintTrackingWorker,
    private val result: ListenableFuture<ListenableWorker.Result>,
) : Runnable {
    override fun run() {
        synchronized(worker.lock) {
            if (worker.areConstraintsUnmet) {
                worker.future.set(ListenableWorker.Result.retry())
            } else {
                worker.future.setFuture(result)
            }
        }
    }
}
