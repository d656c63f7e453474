/*
 * Uses kotlinx.coroutines internal APIs, with visibility checks suppressed, to wrap flow
 * collectors and to run code under another context's thread-context elements. ensureUndispatched
 * returns channel-sending and discarding collectors unchanged and wraps any other collector in
 * UndispatchedContextCollector bound to ctx. wrapUndispatched only forwards to it. asChannelFlow
 * reuses a flow that is already a ChannelFlow and otherwise wraps it in BufferedChannelFlow.
 */
@file:OptIn(InternalCoroutinesApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.flow.internal.UndispatchedContextCollector
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.threadContextElements
import kotlinx.coroutines.internal.updateThreadContext

internal fun <T> FlowCollector<T>.wrapUndispatched(ctx: kotlin.coroutines.CoroutineContext): FlowCollector<T> {
    return ensureUndispatched(ctx)
}

fun <T> Flow<T>.asChannelFlow(): ChannelFlow<T> =
    this as? ChannelFlow<T> ?: BufferedChannelFlow(this)

// Runs block with the thread-context elements of newContext installed, restoring them afterwards
internal suspend fun <T, V> withThreadContext(
    newContext: CoroutineContext,
    value: V,
    countOrElement: Any = threadContextElements(newContext),
    block: suspend (V) -> T,
): T = suspendCoroutineUninterceptedOrReturn { uCont ->
    val oldValue = updateThreadContext(newContext, countOrElement)
    // startCoroutineUninterceptedOrReturn returns at block's first suspension, so the finally
    // restores the old thread values at that point as well as on return or throw.
    // ContextContinuation carries newContext with uCont for the later resumption.
    try {
        block.startCoroutineUninterceptedOrReturn(value, ContextContinuation(uCont, newContext))
    } finally {
        restoreThreadContext(newContext, oldValue)
    }
}

internal fun <T> FlowCollector<T>.ensureUndispatched(
    ctx: kotlin.coroutines.CoroutineContext
): FlowCollector<T> =
    when (this) {
        is SendChannelCollector, is DiscardingFlowCollector -> this
        else -> UndispatchedContextCollector(this, ctx)
    }
