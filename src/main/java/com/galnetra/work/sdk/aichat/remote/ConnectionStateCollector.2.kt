package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateCollector(private val manager: RemoteControlManager) :
    FlowCollector<WsConnectionState> {
    override suspend fun emit(value: WsConnectionState) {
        val state = value
        when (state) {
            is WsConnectionState.Connected -> {
                // On connect, gap recovery is notified before the pending pull controller.
                RemoteControlManager.getGapRecovery(manager).onConnected()
                RemoteControlManager.getPendingPullController(manager).onConnected()
            }
            is WsConnectionState.Disconnected,
            is WsConnectionState.Reconnecting,
            is WsConnectionState.Failed -> {
                // Every non-connected state drops the session before gap recovery and pending
                // pulls hear of the disconnect.
                RemoteControlManager.clearSession(manager)
                RemoteControlManager.getGapRecovery(manager).onDisconnected()
                RemoteControlManager.getPendingPullController(manager).onDisconnected()
            }
            is WsConnectionState.Connecting -> RemoteControlManager.clearSession(manager)
        }
    }
}
