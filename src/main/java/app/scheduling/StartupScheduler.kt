package app.scheduling

import app.context.BackendContext

/**
 * At start-up, schedules an upload for every context that still holds events in [store].
 */
class StartupScheduler(val store: Any, val workScheduler: WorkScheduler) {
    /** Schedules the upload of one context; [attempt] counts the tries so far. */
    fun interface WorkScheduler {
        fun schedule(context: BackendContext, attempt: Int)
    }
}
