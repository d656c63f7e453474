/*
 * Coroutine that also serves as an ActorScope over a channel it delegates to. It attaches to the
 * parent Job when constructed, passes uncaught failures to the context's exception handling, and
 * forwards its own cancellation to the channel.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ActorScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.handleCoroutineException

@OptIn(InternalCoroutinesApi::class)
open class ActorCoroutine<E>(
    parentContext: CoroutineContext,
    channel: Channel<E>,
    active: Boolean
) : ChannelBackedCoroutine<E>(parentContext, channel, false, active), ActorScope<E> {

    /**
     * Links this coroutine to the Job found in the parent context, so that cancelling the parent
     * reaches it.
     */
    init { initParentJob(parentContext[Job]) }

    /**
     * handleCoroutineException sends the failure to the context's CoroutineExceptionHandler, or to
     * the global handler if there is none. Returning true reports the exception as handled.
     */
    override fun handleException(exception: Throwable): Boolean {
        handleCoroutineException(context, exception)
        return true
    }

    override fun onCancelled(cause: Throwable?) {
        // A null cause cancels the channel with no cause. A cause that is not a
        // CancellationException is wrapped in one named after this class, and the original is kept
        // as its cause.
        delegateChannel.cancel(cause?.let { it as? CancellationException ?: CancellationException("${classSimpleName(this)} was cancelled", cause) })
    }
}
