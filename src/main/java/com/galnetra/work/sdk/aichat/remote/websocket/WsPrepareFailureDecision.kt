/*
 * Outcomes for handling a prepare failure: mark it failed, or one of three reasons to ignore it.
 */
package com.galnetra.work.sdk.aichat.remote.websocket

enum class WsPrepareFailureDecision {
    MARK_FAILED,
    IGNORE_ALREADY_CONNECTED,
    IGNORE_HANDSHAKE_IN_FLIGHT,
    IGNORE_STALE_PREPARE,
}
