package com.galnetra.work.sdk.aichat.remote.websocket

/** The outcome of an automatic reconnect request. */
enum class WsAutoReconnectResult {
    SCHEDULED,
    REJECTED_INTENTIONAL,
    SUPPRESSED_BACKGROUND,
}
