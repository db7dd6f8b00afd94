/*
 * Pairs a completion listener with an optional executor for running it.
 */
package app.future

import java.util.concurrent.Executor

class CompletionListenerEntry(
    val onCompletionListener: CompletionListener,
    val executor: Executor? = null
)
