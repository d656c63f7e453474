package com.galnetra.work.sdk.aichat.remote.websocket

import android.os.SystemClock
import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode
import okhttp3.WebSocket
import unnamed.DplLogger
import unnamed.HttpResponse2
import unnamed.stackTraceToString

/** WebSocket 连接失败 */
internal fun WsClient.handleOnFailure(current: WebSocket, response: HttpResponse2?, t: Throwable) {
    // 只有 webSocket 实例一致才处理
    if (webSocket !== current) return

    // 建连失败耗时
    val failCostMs = SystemClock.elapsedRealtime() - reconnectStartedAt
    // failCostMs is measured from reconnectStartedAt. Clearing webSocket makes later callbacks
    // from this socket return at the identity check.
    cancelHeartbeatStatic()
    webSocket = null

    // 上报 WS 建连失败
    RemoteEventReporter.reportWsConnectFail(
        env=linkType,
        deviceId=ensureConnectDeviceIdStatic(),
        code=response?.code?.toString(),
        message=t.message,
        connectionCycleId=connectionCycleId,
        prepareRequestId=prepareRequestId,
        vpsSessionId=vpsSessionId,
        retryCount=this.reconnectAttempts,
        errorStage="socket",
        networkType=getNetworkType(),
    )
    // The connect failure is reported whatever the reconnect outcome. The callback uses the HTTP
    // code, or NETWORK_ERROR's code when there is no response.
    requestAutoReconnectStatic(
        WsReconnectTrigger.SOCKET_FAILURE,
    ) { result ->
        val reportCode = response?.code?.toString() ?: RemoteErrorCode.NETWORK_ERROR.code
        jsonMessageListener.recordSocketEvent(
            socketEventCode = "failed",
            costMs = failCostMs,
            errorCode = reportCode,
            errorMessage = t.message,
            details = mapOf(
                "errorStage" to "socket",
                "errorType" to "network",
                "willReconnect" to (result == WsAutoReconnectResult.SCHEDULED),
            ),
        )
    }.also { result ->
        if (result != WsAutoReconnectResult.REJECTED_INTENTIONAL) {
            // A non-intentional result only logs, with the stack trace, and leaves the connection
            // state unchanged.
            val connectDeviceIdForLog = ensureConnectDeviceIdStatic() ?: ""
            DplLogger.warn(
                "AccioWork-WsClient",
                "[RC_FLOW][WsClient] on_failure_auto_reconnect_result result=$result" +
                    " trackingDeviceId=$connectDeviceIdForLog" +
                    " costMs=$failCostMs responseCode=${response?.code} errorClass=${t.javaClass.name}" +
                    " causeClass=${t.cause?.javaClass?.name ?: ""} message=${t.message ?: ""}\n${stackTraceToString(t)}",
            )
            return@also
        }
        // Only an intentional rejection sets the Failed state. With a response and a null message
        // this gives "Connection failed (httpCode=403)".
        _connectionState.value = buildFailedStateStatic(
            when (response) {
                null -> t.message ?: "Connection failed"
                else -> "${t.message ?: "Connection failed"} (httpCode=${response.code})"
            },
            code = RemoteErrorCode.NETWORK_ERROR,
        )

        val connectDeviceIdForLog = ensureConnectDeviceIdStatic() ?: ""
        DplLogger.debug(
            "AccioWork-WsClient",
            "[RC_FLOW][WsClient] on_failure_intentional trackingDeviceId=$connectDeviceIdForLog" +
                " message=${t.message ?: ""}\n${stackTraceToString(t)}",
        )
    }
}
