package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState

/**
 * A failure settles only if newer than the baseline: baseline 3 with seq 4 is true, seq 3 false.
 */
fun wsSettled(
    state: WsConnectionState,
    baselineFailureSeq: Long?,
): Boolean = when (state) {
    is WsConnectionState.Connected -> true
    is WsConnectionState.Failed ->
        baselineFailureSeq == null || state.seq > baselineFailureSeq
    else -> false
}
