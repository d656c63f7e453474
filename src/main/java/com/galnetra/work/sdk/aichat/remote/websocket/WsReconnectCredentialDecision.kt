/*
 * Choices for a reconnect attempt: connect with fresh or cached credentials, or retry without
 * connecting.
 */
package com.galnetra.work.sdk.aichat.remote.websocket

enum class WsReconnectCredentialDecision {
    CONNECT_FRESH_CREDENTIALS,
    CONNECT_CACHED_CREDENTIALS,
    RETRY_WITHOUT_CONNECTING,
}
