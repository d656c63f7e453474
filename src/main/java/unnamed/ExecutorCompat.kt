/*
 * Holds small helpers: an identity-based set, a reflective switch that removes cancelled tasks
 * from a ScheduledThreadPoolExecutor, and a lock helper that always unlocks.
 */
package unnamed

import java.lang.reflect.Method
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.locks.ReentrantLock

fun noOp() {}

fun <E> newIdentitySet(expectedSize: Int): MutableSet<E> = Collections.newSetFromMap(IdentityHashMap(expectedSize))

// Looked up reflectively; null when the method is not available.
@JvmField
val SET_REMOVE_ON_CANCEL_POLICY: Method? =
    runCatching {
        ScheduledThreadPoolExecutor::class.java.getMethod(
            "setRemoveOnCancelPolicy",
            java.lang.Boolean.TYPE,
        )
    }.getOrNull()

/**
 * Returns false for executors that are not scheduled pools, when the method was not found, or when
 * invoking it throws. It returns true only after invoking it with true.
 */
fun Executor.trySetRemoveOnCancelPolicy(): Boolean =
    runCatching {
        val executor = this as? ScheduledThreadPoolExecutor ?: return false
        val method = SET_REMOVE_ON_CANCEL_POLICY ?: return false
        method.invoke(executor, true)
        true
    }.getOrDefault(false)

inline fun <T> ReentrantLock.withLock(action: () -> T): T {
    lock()
    try {
        return action()
    } finally {
        unlock()
    }
}
