/*
 * Wraps a node list as a coroutine job state that reports itself as not active.
 */
package unnamed

import kotlinx.coroutines.Incomplete

internal class ListIncomplete(
    override val list: ActiveNodeList
) : Incomplete {
    override val isActive: Boolean
        get() = false

    override fun toString(): String = super.toString()
}
