/*
 * Defines the integer select states, a CONDITION_FALSE marker, and a cast that unwraps a
 * RemovedNode to its node or casts any other value directly.
 */
package unnamed

import kotlinx.coroutines.internal.LockFreeLinkedListNode

@PublishedApi
internal const val STATE_PENDING = 0

@PublishedApi
internal const val STATE_SELECTED = 1

@PublishedApi
internal const val STATE_CANCELLED = 2

@PublishedApi
internal val CONDITION_FALSE: Any = Symbol("CONDITION_FALSE")

@PublishedApi
internal val Any.asLockFreeNode get(): LockFreeLinkedListNode =
    (this as? RemovedNode)?.node ?: this as LockFreeLinkedListNode
