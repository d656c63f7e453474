/*
 * Presents itself as an always-active Incomplete whose list is itself, and prints its
 * ChildHandleNode entries after a caller-given state label.
 */
package unnamed

import kotlinx.coroutines.Incomplete
import kotlinx.coroutines.internal.LockFreeLinkedListNode
import kotlinx.coroutines.internal.a

private class ActiveNodeList : a(), Incomplete {
    override val isActive: Boolean get() = true
    override val list: ActiveNodeList get() = this
    override fun toString(): String = super.toString()

    /**
     * Steps from j() through k() until it returns to this list. Other node types are passed over,
     * so a state of Active with two handles gives List{Active}[h1, h2].
     */
    fun formatWithState(state: String): String = buildString {
        append("List{")
        append(state)
        append("}[")
        var first = true
        var node = j() as LockFreeLinkedListNode
        while (node != this@ActiveNodeList) {
            if (node is ChildHandleNode) {
                if (first) first = false else append(", ")
                append(node)
            }
            node = node.k()
        }
        append("]")
    }

}
