/*
 * Wraps a suspending producer block as a channel-backed flow: on collection, the ChannelFlow
 * machinery runs the block in a ProducerScope and emits whatever it sends.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.internal.ChannelFlow

open class BlockChannelFlow<T>(
    private val block: suspend ProducerScope<in T>.() -> Unit,
    context: CoroutineContext = EmptyCoroutineContext,
    capacity: Int = Channel.BUFFERED,
    onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {
    override suspend fun collectTo(scope: ProducerScope<T>) = block(scope)

    /**
     * Called when operators fuse into this flow, such as changing the buffer or context; the new
     * flow keeps the same block with the merged context, capacity and overflow policy.
     */
    override fun create(
        context: CoroutineContext,
        capacity: Int,
        onBufferOverflow: BufferOverflow
    ): ChannelFlow<T> = BlockChannelFlow(block, context, capacity, onBufferOverflow)

    override fun toString(): String {
        return "block[$block] -> ${super.toString()}"
    }
}
