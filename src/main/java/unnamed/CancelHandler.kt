/*
 * Base for cancellation handlers that sit in a lock-free list and are invoked with an optional
 * cause.
 */
package unnamed

import kotlinx.coroutines.internal.LockFreeLinkedListNode

abstract class CancelHandler : LockFreeLinkedListNode(), Function1<Throwable?, Unit> {
    abstract fun onCancel(cause: Throwable?)
}
