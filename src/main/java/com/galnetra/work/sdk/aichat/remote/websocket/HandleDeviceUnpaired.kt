package com.galnetra.work.sdk.aichat.remote.websocket

import android.os.SystemClock
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode

/** 设备未配对 */
internal fun WsClient.handleDeviceUnpaired() {
    closing = true
    cancelReconnectStatic()
    cancelHeartbeatStatic()

    // The duration is read before sessionStartMs is reset on the next line.
    val costMs = if (sessionStartMs > 0L) SystemClock.elapsedRealtime() - sessionStartMs else 0L
    sessionStartMs = 0L
    webSocket?.close(1000, "Device unpaired")
    // Once cleared, close callbacks from this socket fail the identity check.
    webSocket = null
    logConnectDurationStatic("device_unpaired", durationMs = costMs)
    // Recorded as a "failed" event with the DEVICE_UNPAIRED code, not as a separate event code.
    jsonMessageListener.recordSocketEvent(
        socketEventCode = "failed",
        errorCode = RemoteErrorCode.DEVICE_UNPAIRED.code,
        errorMessage = "Device unpaired",
    )
    _connectionState.value = buildFailedStateStatic(
        "Device unpaired",
        code = RemoteErrorCode.DEVICE_UNPAIRED,
    )
}
