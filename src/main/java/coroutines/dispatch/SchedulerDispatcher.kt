/*
 * Wraps one CoroutineScheduler, built from the constructor's pool sizes, keep-alive and name, as a
 * coroutine dispatcher. Executor access, dispatch and close all go to that same scheduler.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "OPT_IN_OVERRIDE_ERROR")

package coroutines.dispatch

import kotlinx.coroutines.ExecutorCoroutineDispatcher
import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext

internal open class SchedulerDispatcher(
    corePoolSize: Int = SchedulerDefaults.CORE_POOL_SIZE,
    maxPoolSize: Int = SchedulerDefaults.MAX_POOL_SIZE,
    idleWorkerKeepAliveNs: Long = SchedulerDefaults.IDLE_TIME,
    schedulerName: String = "CoroutineScheduler"
) : ExecutorCoroutineDispatcher() {

    val scheduler: CoroutineScheduler =
        CoroutineScheduler(corePoolSize, maxPoolSize, idleWorkerKeepAliveNs, schedulerName)

    override val executor: Executor
        get() = scheduler
        
    override fun close() = scheduler.close()

    override fun dispatch(context: CoroutineContext, block: Runnable) = 
        scheduler.dispatch(block)

    /**
     * Yielded blocks go to the scheduler with fair set to true; ordinary dispatch uses the
     * scheduler's default.
     */
    override fun dispatchYield(context: CoroutineContext, block: Runnable) = 
        scheduler.dispatch(block, fair = true)
}
