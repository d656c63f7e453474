package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState

/** The socket state as the remote link's UI state shows it. */
sealed interface WsUiState {
    data object Idle : WsUiState
    data object Connecting : WsUiState
    data object Connected : WsUiState
    data class Failed(val reason: String) : WsUiState
}

/** What the remote link shows about its socket and session. */
data class RemoteLinkUiState(
    val wsConnectionState: WsUiState = WsUiState.Idle,
    val pendingConnectRetryTrigger: String? = null,
    val wsSessionInitializing: Boolean = false,
    val wsSessionReady: Boolean = false,
    val wsConnectResultReported: Boolean = false,
    val errorMessage: String? = null,
)

fun WsConnectionState.toUiState(): WsUiState = when (this) {
    is WsConnectionState.Connected -> WsUiState.Connected
    is WsConnectionState.Connecting, is WsConnectionState.Reconnecting -> WsUiState.Connecting
    is WsConnectionState.Failed -> WsUiState.Failed(reason)
    is WsConnectionState.Disconnected -> WsUiState.Idle
}

/**
 * Settled: connected, closed, or failed after [baselineFailureSeq] (any failure when null);
 * a connect or reconnect still running is not.
 */
fun WsConnectionState.isSettledSince(baselineFailureSeq: Long?): Boolean = when (this) {
    is WsConnectionState.Connected, is WsConnectionState.Disconnected -> true
    is WsConnectionState.Failed -> baselineFailureSeq == null || seq > baselineFailureSeq
    else -> false
}

/** A control-plane status report of the session socket. */
data class WsControlPlaneStatusPayload(
    val connectionId: String?,
    val event: String,
    val controlPlaneState: String,
    val code: Int,
    val reason: String?,
    val explicitDisconnect: Boolean,
)

/**
 * Reads the session history of one remote link; the suppliers are read on every use, so it
 * follows the link's current session.
 */
class SessionHistoryProcessor(
    val remoteSessionId: () -> String,
    val clientId: () -> String?,
    val connectionKey: () -> String?,
    val getLocalProjectId: () -> String?,
    val executionPlane: String,
)
