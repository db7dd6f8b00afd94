package Q0

import androidx.work.impl.utils.futures.SettableFuture

/**
 * A step that fills a future from [d] unless its own future [a] was cancelled.
 */
class w_2(@JvmField val a: SettableFuture<*>, @JvmField val d: Supplier) {
    fun interface Supplier {
        fun a(): Any?
    }
}
