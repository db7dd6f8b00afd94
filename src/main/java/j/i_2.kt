package j

import java.util.ArrayDeque
import java.util.concurrent.Executor

/**
 * Runs queued tasks one after another on [executor]; [a] starts the next one.
 */
class i_2(private val executor: Executor) {
    private val tasks = ArrayDeque<Runnable>()

    fun execute(task: Runnable) = synchronized(this) {
        tasks.add(task)
        if (tasks.size == 1) a()
    }

    fun a() = synchronized(this) {
        tasks.poll()?.let { executor.execute(it) }
    }
}
