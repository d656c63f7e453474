/*
 * Holds one lock-free linked-list node and prints it labelled as removed.
 */
package unnamed

import kotlin.jvm.JvmField
import kotlinx.coroutines.internal.LockFreeLinkedListNode

internal class RemovedNode(@JvmField val node: LockFreeLinkedListNode) {
    override fun toString(): String = "Removed[$node]"
}
