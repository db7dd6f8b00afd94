package app.future

import java.util.concurrent.Executor

/**
 * Null callbacks are skipped; a null executor means main-thread dispatch.
 */
class ListenerEntry(
    val controller: ListenerCallback? = null,
    val completionListener: ErrorCallback? = null,
    val executor: Executor? = null
)
