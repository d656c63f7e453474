/*
 * Shows each WsConnectionState from a flow in the activity's tvConnectionStatus label as a text
 * and colour pair, and logs only the Connected and Failed states. Android allows views to be
 * touched only on the main thread, so the flow must be collected there.
 */
package com.galnetra.work.sdk.aichat.remote.test

import android.graphics.Color
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import kotlinx.coroutines.flow.FlowCollector

/** 连接状态收集器 */
class ConnectionStateCollector(private val activity: RemoteControlTestActivity) : FlowCollector<WsConnectionState> {
    override suspend fun emit(value: WsConnectionState) {
        // Connecting and Reconnecting share the same orange; Reconnecting differs only in showing
        // its attempt count, so attempt 3 reads 重连(3).
        val (statusText, statusColor) = when (value) {
            is WsConnectionState.Disconnected -> "未连接" to Color.GRAY
            is WsConnectionState.Connecting -> "连接中..." to Color.parseColor("#FF9800")
            is WsConnectionState.Connected -> "已连接" to Color.parseColor("#4CAF50")
            is WsConnectionState.Reconnecting -> "重连(${value.attempt})" to Color.parseColor("#FF9800")
            is WsConnectionState.Failed -> "失败" to Color.RED
        }
        activity.tvConnectionStatus.text = statusText
        activity.tvConnectionStatus.setTextColor(statusColor)

        if (value is WsConnectionState.Connected) {
            activity.appendLog("WS", "WebSocket 连接成功")
        } else if (value is WsConnectionState.Failed) {
            // A null errorCode is printed as a dash, so a failure line always has the same shape.
            activity.appendLog("WS", "连接失败: ${value.reason} (errorCode=${value.errorCode?.code ?: "-"})")
        }
    }
}
