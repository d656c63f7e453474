/*
 * Coroutine whose body is created unintercepted at construction but only runs when start()
 * launches it cancellably, with this coroutine as its receiver and completion.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlinx.coroutines.CoroutineScope

private class BlockCoroutine(
    parentContext: CoroutineContext,
    block: suspend CoroutineScope.() -> Unit
) : AbstractCoroutine<Unit>(parentContext, false) {
    private val continuation = block.createCoroutineUnintercepted(this, this)

    override fun start() {
        this.continuation.startCoroutineCancellable(this)
    }
}
