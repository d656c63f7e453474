/*
 * Mirrors a coroutine's outcome into a CompletableFuture: a returned value completes the future
 * normally, while a failure or a cancellation completes it exceptionally with the cause.
 */
package unnamed

import java.util.concurrent.CompletableFuture
import java.util.function.BiFunction
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.InternalCoroutinesApi

@OptIn(InternalCoroutinesApi::class)
class FutureCoroutine<T>(
    context: CoroutineContext,
    private val future: CompletableFuture<T>,
) : AbstractCoroutine<T>(context, active = true, initParentJob = true), BiFunction<T?, Throwable?, Unit> {
    override fun onCompleted(value: T) {
        future.complete(value)
    }

    /**
     * Runs for any exceptional end, so a cancellation also reaches the future as its exception.
     */
    override fun onCancelled(cause: Throwable, handled: Boolean) {
        future.completeExceptionally(cause)
    }

    // Called when the future completes; cancels this coroutine.
    override fun apply(t: T?, u: Throwable?) {
        cancel()
    }
}
