/*
 * A lazily started broadcast coroutine: the producer block is prepared up front with this
 * coroutine as both receiver and completion, and only runs when the coroutine starts. Opening a
 * subscription starts it, so consumers drive when production begins.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.BroadcastCoroutine
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.intrinsics.startCoroutineCancellable

class BroadcastProducer<E>(
    parentContext: CoroutineContext,
    channel: BroadcastChannel<E>,
    block: suspend ProducerScope<E>.() -> Unit
) : BroadcastCoroutine<E>(parentContext, channel, false) {
    val producerCoroutine: Continuation<Unit> = block.createCoroutineUnintercepted(this, this)

    // The producer block only runs once the coroutine is started.
    override fun onStart() {
        producerCoroutine.startCoroutineCancellable(this)
    }

    override fun openSubscription(): ReceiveChannel<E> {
        // Subscribing before start() registers the receiver before the producer can send, so early
        // elements are not missed.
        val subscribe = _channel.openSubscription()
        start()
        return subscribe
    }
}
