package H0

import androidx.work.impl.utils.futures.SettableFuture

/**
 * A running work item; [r] is its result future.
 */
class X_2(@JvmField val r: SettableFuture<*>)
