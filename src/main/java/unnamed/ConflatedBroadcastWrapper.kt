/*
 * Wraps a BroadcastChannelImpl built with conflated capacity and forwards every BroadcastChannel
 * call to it unchanged, keeping no state of its own. Elements sent through send, trySend or offer
 * reach receivers opened with openSubscription. Closing or cancelling ends that one shared channel
 * for all of them. getValue and getValueOrNull read through the wrapped channel's own accessors.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.BroadcastChannelImpl
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.selects.SelectClause2

/**
 * Conflated [BroadcastChannel] that delegates every call to a [BroadcastChannelImpl].
 */
@Deprecated(
    level = DeprecationLevel.WARNING,
    message = "ConflatedBroadcastChannel is deprecated in the favour of SharedFlow and is no longer supported",
)
@ObsoleteCoroutinesApi
class ConflatedBroadcastWrapper<E>(private val channel: BroadcastChannelImpl<E>) : BroadcastChannel<E> {

    /**
     * Channel.CONFLATED capacity makes the wrapped channel keep only the latest element instead of
     * buffering a backlog.
     */
    constructor() : this(BroadcastChannelImpl<E>(Channel.CONFLATED))

    /**
     * trySend runs after the no-argument constructor has built the channel, so the value is sent
     * before the instance is returned; its ChannelResult is discarded.
     */
    constructor(value: E) : this() {
        trySend(value)
    }

    fun getValue(): E {
        return channel.u1()
    }

    fun getValueOrNull(): E? {
        return channel.w1()
    }

    override fun cancel(cause: CancellationException?) {
        channel.cancel(cause)
    }

    override fun close(cause: Throwable?): Boolean {
        return channel.close(cause)
    }

    override val onSend: SelectClause2<E, SendChannel<E>>
        get() = channel.onSend

    override fun invokeOnClose(handler: (Throwable?) -> Unit) {
        channel.invokeOnClose(handler)
    }

    override val isClosedForSend: Boolean
        get() = channel.isClosedForSend

    @Suppress("DEPRECATION_ERROR")
    @Deprecated(
        level = DeprecationLevel.ERROR,
        message = "Deprecated in the favour of 'trySend' method",
        replaceWith = ReplaceWith("trySend(element).isSuccess"),
    )
    /**
     * The ERROR deprecation blocks new source calls, but existing callers still reach the wrapped
     * channel's offer.
     */
    override fun offer(element: E): Boolean {
        return channel.offer(element)
    }

    override fun openSubscription(): ReceiveChannel<E> {
        return channel.openSubscription()
    }

    override suspend fun send(element: E) {
        channel.send(element)
    }

    override fun trySend(element: E): ChannelResult<Unit> {
        return channel.trySend(element)
    }

    /**
     * HIDDEN deprecation keeps this overload in the class for already compiled callers while
     * source code cannot call it.
     */
    @Suppress("DEPRECATION_ERROR")
    @Deprecated(level = DeprecationLevel.HIDDEN, message = "Binary compatibility only")
    override fun cancel(cause: Throwable?): Boolean {
        return channel.cancel(cause)
    }
}
