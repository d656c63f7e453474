/*
 * Routes clock, park/unpark and task-tracking calls to an optional SchedulerDelegate, falling back
 * to the System clocks and LockSupport when it is null. Without a delegate, the tracking calls do
 * nothing and wrapTask returns its argument unchanged.
 */
package unnamed

import java.util.concurrent.locks.LockSupport

internal object SchedulerHooks {
    var delegate: SchedulerDelegate? = null

    fun currentTimeMillis(): Long = delegate?.currentTimeMillis() ?: System.currentTimeMillis()

    fun nanoTime(): Long = delegate?.nanoTime() ?: System.nanoTime()

    fun parkNanos(blocker: Any?, nanos: Long) {
        // Copied to a local so the null check and the call use the same delegate even if the field
        // is reassigned in between.
        val d = delegate
        if (d != null) {
            d.parkNanos(blocker, nanos)
        } else {
            LockSupport.parkNanos(blocker, nanos)
        }
    }

    fun trackTaskStart() {
        delegate?.trackStart()
    }

    fun trackTaskEnd() {
        delegate?.trackEnd()
    }

    fun trackIdle() {
        delegate?.trackIdle()
    }

    fun trackResume() {
        delegate?.trackResume()
    }

    fun unpark(thread: Thread?) {
        val d = delegate
        if (d != null) {
            d.unpark(thread)
        } else {
            LockSupport.unpark(thread)
        }
    }

    fun wrapTask(runnable: Runnable): Runnable {
        val d = delegate
        return d?.wrapTask(runnable) ?: runnable
    }
}
