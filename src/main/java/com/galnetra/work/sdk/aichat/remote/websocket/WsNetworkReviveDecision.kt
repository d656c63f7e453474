/*
 * Lists the outcomes of deciding whether a network-revive signal reconnects the socket: two
 * reconnect variants and eight named reasons to skip.
 */
package com.galnetra.work.sdk.aichat.remote.websocket

enum class WsNetworkReviveDecision {
    RECONNECT_NOW,
    IGNORE_INTENTIONAL_CLOSE,
    IGNORE_NO_TARGET,
    IGNORE_ALREADY_CONNECTED,
    IGNORE_SOCKET_IN_FLIGHT,
    RECONNECT_NOW_CANCEL_STALE_HANDSHAKE,
    IGNORE_CREDENTIAL_FETCH_IN_FLIGHT,
    IGNORE_CONNECT_OPERATION_IN_FLIGHT,
    IGNORE_THROTTLED,
    IGNORE_REVIVE_BUDGET_EXHAUSTED,
}
