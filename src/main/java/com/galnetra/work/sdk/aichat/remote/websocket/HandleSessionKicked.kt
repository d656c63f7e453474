package com.galnetra.work.sdk.aichat.remote.websocket

import android.os.SystemClock
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode

/** 会话被踢下线 */
internal fun WsClient.handleSessionKicked() {
    // Unlike offline and unpaired, this also sets stopped.
    stopped = true
    closing = true
    cancelReconnectStatic()
    cancelHeartbeatStatic()

    val costMs = if (sessionStartMs > 0L) SystemClock.elapsedRealtime() - sessionStartMs else 0L
    logConnectDurationStatic("session_kicked", durationMs = costMs)
    jsonMessageListener.recordSocketEvent(
        socketEventCode = "session_kicked",
        errorCode = RemoteErrorCode.SESSION_KICKED.code,
        errorMessage = "Session kicked",
    )

    // Reset only after the duration above has been logged.
    sessionStartMs = 0L
    webSocket?.close(1000, "Session kicked")
    // Once cleared, callbacks from the closed socket fail the identity check.
    webSocket = null
    _connectionState.value = buildFailedStateStatic(
        "Session kicked",
        code = RemoteErrorCode.SESSION_KICKED,
    )
}
