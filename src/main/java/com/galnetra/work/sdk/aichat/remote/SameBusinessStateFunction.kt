/*
 * A two-argument predicate that decides whether two connection states count as the same by
 * delegating to the companion's isSameState.
 */
package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState

internal class SameBusinessStateFunction(
    private val receiver: WsConnectionState.Companion
) : (WsConnectionState, WsConnectionState) -> Boolean {
    override fun invoke(p0: WsConnectionState, p1: WsConnectionState): Boolean {
        return receiver.isSameState(p0, p1)
    }
}
