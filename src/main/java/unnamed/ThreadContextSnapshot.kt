/*
 * Records thread-context elements with their saved values in push order, then restores them in
 * reverse order, so the last element pushed is restored first.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.ThreadContextElement

/**
 * n fixes the capacity; pushing more than n elements throws ArrayIndexOutOfBoundsException.
 */
class ThreadContextSnapshot(@JvmField val context: CoroutineContext, n: Int) {
    private val values = arrayOfNulls<Any>(n)
    private val elements = arrayOfNulls<ThreadContextElement<Any?>>(n)
    private var size = 0

    fun push(element: ThreadContextElement<*>, value: Any?) {
        values[size] = value
        elements[size] = element as ThreadContextElement<Any?>
        size++
    }

    fun restore(context: CoroutineContext) = (size - 1).downTo(0).forEach {
        elements[it]!!.restoreThreadContext(context, values[it])
    }
}
