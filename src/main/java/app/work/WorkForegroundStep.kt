package app.work

import androidx.work.impl.utils.futures.SettableFuture

/**
 * A step of a work item's foreground set-up that fills a future from [source] unless its own
 * [future] was cancelled.
 */
class WorkForegroundStep(@JvmField val future: SettableFuture<*>, @JvmField val source: Supplier) {
    fun interface Supplier {
        fun get(): Any?
    }
}
