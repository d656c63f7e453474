/*
 * Waits on the calling thread for a coroutine to finish. joinBlocking loops: it runs the optional
 * event loop, stops once the coroutine is completed, and otherwise parks the thread. It then
 * returns the result or throws the failure cause. j wakes the parked thread when another thread
 * calls it.
 */
package unnamed

import java.util.concurrent.locks.LockSupport
import kotlin.coroutines.CoroutineContext

internal class BlockingCoroutine<T>(
    parentContext: CoroutineContext,
    private val blockedThread: Thread,
    private val eventLoop: EventLoop?
) : kotlinx.coroutines.AbstractCoroutine<T>(parentContext, true, true) {

    override fun S(): Boolean = true

    /**
     * On interrupt, an InterruptedException is passed to m and then thrown, so the loop never
     * parks on an interrupted thread.
     */
    fun joinBlocking(): T {
        SchedulerHooks.getDelegate()?.also { it.trackStart() }
        try {
            var parkNanos: Long
            eventLoop?.incrementUseCount()
            try {
                while (true) {
                    // check if thread was interrupted
                    if (Thread.interrupted()) {
                        val exception = InterruptedException()
                        m(exception)
                        throw exception
                    }
                    // process queued events
                    parkNanos = eventLoop?.processNextEvent() ?: Long.MAX_VALUE
                    if (isCompleted) break
                    SchedulerHooks.getDelegate()
                        ?.parkNanos(this, parkNanos)
                        ?: LockSupport.parkNanos(this, parkNanos)
                }
            } finally {
                // Runs on normal exit and on throw, so the use count stays paired with the
                // increment.
                eventLoop?.decrementUseCount()
            }
        } finally {
            // trackEnd runs even when the loop throws, which keeps it matched with trackStart.
            SchedulerHooks.getDelegate()?.also { it.trackEnd() }
        }
        // now return result
        val state = CoroutineUtils.unboxState(M())
        (state as? CompletedExceptionally)?.let { throw it.cause }
        // A CompletedExceptionally state has already rethrown its cause, so the cast only sees a
        // successful value.
        @Suppress("UNCHECKED_CAST")
        return state as T
    }

    public override fun j(state: Any?) {
        // wake up blocked thread
        if (Thread.currentThread() != blockedThread) {
            // This runs only from other threads, since the blocked thread needs no wake-up for
            // itself. A hooks delegate takes the place of LockSupport when one is set.
            val hooks = SchedulerHooks.getDelegate()
            hooks?.unpark(blockedThread) ?: LockSupport.unpark(blockedThread)
        }
    }
}
