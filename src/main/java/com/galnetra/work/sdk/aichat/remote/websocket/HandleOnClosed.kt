package com.galnetra.work.sdk.aichat.remote.websocket

import android.os.SystemClock
import okhttp3.WebSocket
import unnamed.DplLogger

/** WebSocket 连接关闭 */
internal fun WsClient.handleOnClosed(current: WebSocket, code: Int, reason: String) {
    // 只有 webSocket 实例一致才处理
    if (webSocket !== current) return

    // Clearing webSocket first makes any later callback from this socket return at the identity
    // check above.
    cancelHeartbeatStatic()
    webSocket = null

    // The callback records the close with willReconnect set to whether a reconnect was scheduled.
    // An intentional rejection is recorded below instead, with willReconnect=false.
    val reconnectResult = requestAutoReconnectStatic(
        WsReconnectTrigger.SOCKET_CLOSED,
    ) { result ->
        if (result != WsAutoReconnectResult.REJECTED_INTENTIONAL) {
            jsonMessageListener.recordSocketEvent(
                socketEventCode = "closed",
                errorCode = code.toString(),
                errorMessage = reason,
                details = mapOf("willReconnect" to (result == WsAutoReconnectResult.SCHEDULED)),
            )
        }
    }

    // Any result other than an intentional rejection leaves the connection state as it is and only
    // logs.
    if (reconnectResult != WsAutoReconnectResult.REJECTED_INTENTIONAL) {
        val connectDeviceIdForLog = ensureConnectDeviceIdStatic() ?: ""
        DplLogger.info(
            "AccioWork-WsClient",
            "[RC_FLOW][WsClient] on_closed_auto_reconnect_result result=$reconnectResult" +
                " trackingDeviceId=$connectDeviceIdForLog" +
                " code=$code reason=$reason",
        )
        return
    }

    // 自动重连被拒绝，视为意图性断开
    val costMs = if (sessionStartMs > 0L) SystemClock.elapsedRealtime() - sessionStartMs else 0L
    // costMs is 0 when sessionStartMs was never set.
    logConnectDurationStatic("closed", durationMs = costMs)

    jsonMessageListener.recordSocketEvent(
        socketEventCode = "closed",
        errorCode = code.toString(),
        errorMessage = reason,
        details = mapOf("willReconnect" to false),
    )

    // The state becomes Disconnected only on an intentional close.
    _connectionState.value = WsConnectionState.Disconnected

    val connectDeviceIdForLog = ensureConnectDeviceIdStatic() ?: ""
    DplLogger.debug(
        "AccioWork-WsClient",
        "[RC_FLOW][WsClient] on_closed_intentional trackingDeviceId=$connectDeviceIdForLog code=$code reason=$reason",
    )
}
