/*
 * A coroutine dispatcher that hands every block to its own kotlinx CoroutineScheduler, built from
 * the constructor's pool sizes, keep-alive and name. The file-level suppression allows use of the
 * library's internal scheduler and TaskContext types. Yielded blocks are sent as tail dispatches.
 * restart shuts down the current scheduler, waiting up to 1000 ms, and then swaps in a new one.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import java.util.concurrent.Executor

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.scheduling.CoroutineScheduler
import kotlinx.coroutines.scheduling.TaskContext

open class SchedulerDispatcher(
    private val corePoolSize: Int = SchedulerDefaults.CORE_POOL_SIZE,
    private val maxPoolSize: Int = SchedulerDefaults.MAX_POOL_SIZE,
    private val idleWorkerKeepAliveNs: Long = SchedulerDefaults.IDLE_WORKER_KEEP_ALIVE_NS,
    private val schedulerName: String = "CoroutineScheduler"
) : ExecutorCoroutineDispatcher() {
    /**
     * This is a var so that restart can replace it with a newly created scheduler.
     */
    private var scheduler = createScheduler()

    private fun createScheduler() = CoroutineScheduler(
        corePoolSize, maxPoolSize, idleWorkerKeepAliveNs, schedulerName
    )

    override val executor: Executor
        get() = scheduler

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        scheduler.dispatch(block)
    }

    override fun dispatchYield(context: CoroutineContext, block: Runnable) {
        // Tail dispatch places the yielded block after work already queued.
        scheduler.dispatch(block, tailDispatch = true)
    }

    fun dispatchInternal(block: Runnable, taskContext: TaskContext, tailDispatch: Boolean) {
        // Passes the caller's TaskContext straight to the scheduler instead of the scheduler's
        // default context.
        scheduler.dispatch(block, taskContext, tailDispatch)
    }

    override fun close() {
        scheduler.close()
    }

    @Synchronized
    fun shutdown(timeout: Long) {
        scheduler.shutdown(timeout)
    }

    @Synchronized
    fun restart() {
        // Waits up to 1000 ms for workers to stop before the new scheduler replaces this one.
        scheduler.shutdown(1000L)
        scheduler = createScheduler()
    }

    fun restartScheduler() {
        restart()
    }
}
