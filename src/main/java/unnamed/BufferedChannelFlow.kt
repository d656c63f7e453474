/*
 * Wraps an upstream flow as a ChannelFlowOperator that collects it straight into the downstream
 * collector. create rebuilds the same type with the fused context, capacity and overflow policy.
 * dropChannelOperators hands back the raw upstream, so later channel operators can take this one's
 * place.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.flow.internal.ChannelFlowOperator

/**
 * 直接收集上游 flow 的 ChannelFlowOperator，可与后续的通道算子融合。
 * capacity 默认为 -3（Channel.OPTIONAL_CHANNEL）。
 */
internal class BufferedChannelFlow<T>(
    flow: Flow<T>,
    context: CoroutineContext = EmptyCoroutineContext,
    capacity: Int = -3,
    onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND,
) : ChannelFlowOperator<T, T>(flow, context, capacity, onBufferOverflow) {



    override fun create(
        context: CoroutineContext,
        capacity: Int,
        onBufferOverflow: BufferOverflow
    ): ChannelFlow<T> {
        return BufferedChannelFlow(flow, context, capacity, onBufferOverflow)
    }

    /**
     * Returns the upstream without buffering and discards this operator's own channel settings.
     */
    override fun dropChannelOperators(): Flow<T> = flow

    // 将上游 flow 直接发送给传入的 collector
    override suspend fun flowCollect(collector: FlowCollector<T>) {
        flow.collect(collector)
    }
}
