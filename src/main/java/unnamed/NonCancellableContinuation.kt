/*
 * Wraps a continuation so that cancellation is refused: acceptsCancellation returns false for
 * every cause.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

class NonCancellableContinuation<T>(
    context: CoroutineContext,
    uCont: Continuation<in T>
) : WrappedContinuation<T>(context, uCont) {
    override fun acceptsCancellation(cause: Throwable): Boolean = false
}
