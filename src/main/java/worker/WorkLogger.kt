package worker

import androidx.work.Logger

/**
 * WorkManager's logger, writing debug lines.
 */
class WorkLogger private constructor(private val logger: Logger) {
    fun log(tag: String, message: String) = logger.debug(tag, message)

    companion object {
        @JvmStatic
        fun get() = WorkLogger(Logger.get())
    }
}
