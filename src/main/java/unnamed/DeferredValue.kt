/*
 * Exposes an AbstractCoroutine as a Deferred: await, onAwait and getCompleted each forward to an
 * inherited member and cast its result to T without a check, while active chooses whether the
 * coroutine starts active.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.selects.SelectClause1

@OptIn(InternalCoroutinesApi::class)
open class DeferredValue<T>(
    parentContext: CoroutineContext,
    active: Boolean,
) : AbstractCoroutine<T>(parentContext, true, active), Deferred<T> {
    override suspend fun await(): T = k() as T

    override val onAwait: SelectClause1<T>
        get() = G() as SelectClause1<T>

    override fun getCompleted(): T = A() as T
}
