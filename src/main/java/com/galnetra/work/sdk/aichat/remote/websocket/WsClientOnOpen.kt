package com.galnetra.work.sdk.aichat.remote.websocket

import android.os.SystemClock
import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter
import okhttp3.WebSocket
import unnamed.Logger2

/**
 * WebSocket 建链成功后上报连接成功（有重连次数时同时上报重连成功），重置重连计数并切换为已连接状态。
 *
 * @receiver 当前 WebSocket 客户端。
 * @param socket 触发 on_open 的 WebSocket；不是当前 socket 时直接忽略。
 */
internal fun WsClient.onOpen(socket: WebSocket) {
    // Callbacks from a socket that has since been replaced are ignored, so a stale connection
    // cannot reset the counters or mark the client Connected.
    if (webSocket !== socket) {
        return
    }
    val connectCostMs = SystemClock.elapsedRealtime() - reconnectStartedAt
    sessionStartMs = SystemClock.elapsedRealtime()
    // Read before the reset below so both success reports carry the attempts that led to this
    // open. Zero means a first connect and skips the reconnect report.
    val reconnectAttempts = reconnectAttempts
    if (reconnectAttempts > 0) {
        val reconnectDurationMs = SystemClock.elapsedRealtime() - reconnectWindowStart
        RemoteEventReporter.reportReconnectSuccess(
            linkType,
            trackingDeviceId,
            reconnectAttempts,
            reconnectDurationMs,
            connectionCycleId,
            currentPrepareRequestId,
            vpsSessionId,
        )
    }
    RemoteEventReporter.reportWsConnectSuccess(
        linkType,
        trackingDeviceId,
        connectCostMs,
        connectionCycleId,
        currentPrepareRequestId,
        vpsSessionId,
        reconnectAttempts,
    )
    this.reconnectAttempts = 0
    reviveCount = 0
    mutableConnectionState.value = WsConnectionState.Connected
    frameTelemetry.reportEvent(
        "socket_open",
        durationMs = connectCostMs,
    )
    Logger2.logInfo(
        "AccioWork-WsClient",
        "[RC_FLOW][WsClient] on_open trackingDeviceId=${trackingDeviceId ?: ""} currentAppDeviceId=${currentAppDeviceId ?: ""} costMs=$connectCostMs",
    )
    onConnected()
}
