package app.work

import java.util.ArrayDeque
import java.util.concurrent.Executor

/**
 * Runs queued tasks one after another on [executor]; [scheduleNext] starts the next one.
 */
class SerialQueue(private val executor: Executor) {
    private val tasks = ArrayDeque<Runnable>()

    fun execute(task: Runnable) = synchronized(this) {
        tasks.add(task)
        if (tasks.size == 1) scheduleNext()
    }

    fun scheduleNext() = synchronized(this) {
        tasks.poll()?.let { executor.execute(it) }
    }
}
