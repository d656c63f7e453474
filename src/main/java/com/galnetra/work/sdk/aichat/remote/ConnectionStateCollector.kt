/*
 * Maps each WebSocket connection state from the flow onto RemoteControlManager calls. Connected
 * marks readiness and resets the connection before telling gap recovery and pending pulls. Every
 * other state bumps the shared seq counter, runs connection-loss handling and clears the session.
 * Only Disconnected, Reconnecting and Failed also send disconnect notices, and only Failed reports
 * a ws_connect prepare failure.
 */
package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import kotlinx.coroutines.flow.FlowCollector

/**
 * startConnectionStateObserving 的连接状态收集器：连上时标记 websocket 就绪并重置连接，
 * 断开、连接中、重连中与失败时推进计数并处理连接丢失，失败时另行上报建连错误。
 */
internal class ConnectionStateCollector(
    private val manager: RemoteControlManager,
) : FlowCollector<WsConnectionState> {
    override suspend fun emit(value: WsConnectionState) {
        when (value) {
            is WsConnectionState.Connected -> {
                RemoteControlManager.markWsReady(manager, "websocket")
                RemoteControlManager.markSourceReady(manager, "websocket")
                // The connection reset runs after both readiness marks and before the gap recovery
                // and pending pull controllers receive onConnected.
                RemoteControlManager.resetConnection(manager)
                RemoteControlManager.getGapRecovery(manager).onConnected()
                RemoteControlManager.getPendingPullController(manager).onConnected()
            }

            is WsConnectionState.Disconnected,
            is WsConnectionState.Reconnecting,
            -> {
                RemoteControlManager.getSeqCounter(manager).incrementAndGet()
                RemoteControlManager.onWsConnectionLost(manager)
                RemoteControlManager.clearSession(manager)
                RemoteControlManager.getGapRecovery(manager).onDisconnected()
                RemoteControlManager.getPendingPullController(manager).onDisconnected()
            }

            is WsConnectionState.Connecting -> {
                // Connecting skips the gap recovery and pending pull disconnect callbacks that the
                // other non-Connected states make.
                RemoteControlManager.getSeqCounter(manager).incrementAndGet()
                RemoteControlManager.onWsConnectionLost(manager)
                RemoteControlManager.clearSession(manager)
            }

            is WsConnectionState.Failed -> {
                RemoteControlManager.getSeqCounter(manager).incrementAndGet()
                RemoteControlManager.onWsConnectionLost(manager)
                RemoteControlManager.clearSession(manager)
                RemoteControlManager.getGapRecovery(manager).onDisconnected()
                RemoteControlManager.getPendingPullController(manager).onDisconnected()
                // The error code falls back to NETWORK_ERROR when the Failed state carries no
                // code, and the reason, cycle id and request id come from the state.
                RemoteControlManager.reportPrepareFailure(
                    manager,
                    stageName = "ws_connect",
                    error = value.code?.code ?: RemoteErrorCode.NETWORK_ERROR.code,
                    errorMessageValue = value.reasonText,
                    cycleIdValue = value.cycleId,
                    requestIdValue = value.requestId,
                )
            }
        }
    }
}
