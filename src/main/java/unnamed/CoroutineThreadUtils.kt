package unnamed

import kotlin.PublishedApi
import kotlinx.coroutines.BlockingEventLoop
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.scheduling.CoroutineScheduler

/**
 * Creates a new event loop bound to the current thread.
 */
public fun createEventLoop(): EventLoop = BlockingEventLoop(Thread.currentThread())

/**
 * !!! IMPLEMENTATION DETAIL !!!
 *
 * Checks whether the thread is a scheduler worker that reports itself as an IO worker.
 */
@PublishedApi
@DelicateCoroutinesApi
@InternalCoroutinesApi
internal fun Thread.isBlockingWorker(): Boolean {
    // Threads that are not scheduler workers never count as blocking workers.
    if (this !is CoroutineScheduler.Worker) return false
    return isIo()
}

/**
 * Runs [block] synchronously in place.
 */
internal inline fun runBlock(block: () -> Unit) {
    block()
}

/**
 * !!! IMPLEMENTATION DETAIL !!!
 *
 * Processes the next event of the current thread's event loop and returns its result,
 * or [Long.MAX_VALUE] if the thread has no event loop.
 */
@InternalCoroutinesApi
public fun nextEventTimeNanos(): Long {
    // `Long.MAX_VALUE` is returned when the current thread has no event loop, so nothing is
    // processed.
    return EventLoopHolder.currentOrNull()?.processNextEvent() ?: Long.MAX_VALUE
}

/**
 * !!! IMPLEMENTATION DETAIL !!!
 *
 * Runs a single task on the current scheduler worker and returns its result.
 */
@PublishedApi
@DelicateCoroutinesApi
@InternalCoroutinesApi
internal fun currentWorkerTime(): Long {
    val thread = Thread.currentThread()
    // Throws `IllegalStateException` on any thread that is not a `CoroutineScheduler.Worker`.
    if (thread !is CoroutineScheduler.Worker) error("Expected CoroutineScheduler.Worker, but got $thread")
    return thread.runSingleTask()
}
