/*
 * Names the six causes that can start a reconnect, spanning socket, request, credential and
 * network events.
 */
package com.galnetra.work.sdk.aichat.remote.websocket

enum class WsReconnectTrigger {
    SOCKET_FAILURE,
    SOCKET_CLOSED,
    REQUEST_BUILD_FAILURE,
    CREDENTIAL_REFRESH_FAILURE,
    CREDENTIAL_MISSING,
    NETWORK_REVIVED,
}
