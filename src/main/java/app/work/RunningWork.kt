package app.work

import androidx.work.impl.utils.futures.SettableFuture

/**
 * A running work item; [resultFuture] is its result future.
 */
class RunningWork(@JvmField val resultFuture: SettableFuture<*>)
