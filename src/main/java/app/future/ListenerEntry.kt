/*
 * Holds optional value and error callbacks plus an optional executor.
 */
package app.future

import java.util.concurrent.Executor

class ListenerEntry(
    val valueCallback: ListenerCallback? = null,
    val errorCallback: ErrorCallback? = null,
    val executor: Executor? = null
)
