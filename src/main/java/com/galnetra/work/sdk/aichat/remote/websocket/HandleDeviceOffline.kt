package com.galnetra.work.sdk.aichat.remote.websocket

import android.os.SystemClock
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode

/** 设备离线 */
internal fun WsClient.handleDeviceOffline() {
    // Reconnect and heartbeat are cancelled before closing so nothing restarts the connection.
    closing = true
    cancelReconnectStatic()
    cancelHeartbeatStatic()

    val costMs = if (sessionStartMs > 0L) SystemClock.elapsedRealtime() - sessionStartMs else 0L
    // The duration must be read before sessionStartMs is reset.
    logConnectDurationStatic("device_offline", durationMs = costMs)

    jsonMessageListener.recordSocketEvent(
        socketEventCode = "device_offline",
        details = mapOf("reason" to "device_offline"),
    )

    sessionStartMs = 0L
    webSocket?.close(1000, "Device offline")
    // Once cleared, callbacks from the closed socket fail the identity check.
    webSocket = null

    _connectionState.value = buildFailedStateStatic(
        "Device offline",
        code = RemoteErrorCode.DEVICE_OFFLINE,
    )
}
