/*
 * Holds a kotlinx.coroutines Waiter as a plain Java field; prints as WaiterEB(...).
 */
package unnamed

import kotlin.jvm.JvmField

import kotlinx.coroutines.Waiter

class WaiterHolder(@JvmField val waiter: Waiter) {
    override fun toString(): String = "WaiterEB($waiter)"
}
