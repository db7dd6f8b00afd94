package app.pricing

/** The merged runnable that the font loader's queueing step posts. */
typealias TaskRunnable = RunnableDispatcher
