package app.pricing

/** The merged runnable under the name the font loader's queueing step uses. */
typealias TaskRunnable = RunnableDispatcher
