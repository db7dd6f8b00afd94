@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutines.dispatch

/** kotlinx.coroutines' thread pool of Dispatchers.Default and IO. */
internal typealias CoroutineScheduler = kotlinx.coroutines.scheduling.CoroutineScheduler

/** kotlinx.coroutines' default pool sizes and idle time, the defaults of [SchedulerDispatcher]. */
internal object SchedulerDefaults {
    val CORE_POOL_SIZE: Int = kotlinx.coroutines.scheduling.CORE_POOL_SIZE
    val MAX_POOL_SIZE: Int = kotlinx.coroutines.scheduling.MAX_POOL_SIZE
    val IDLE_TIME: Long = kotlinx.coroutines.scheduling.IDLE_WORKER_KEEP_ALIVE_NS
}
