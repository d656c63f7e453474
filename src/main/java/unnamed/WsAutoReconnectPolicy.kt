package unnamed

import com.galnetra.work.sdk.aichat.remote.websocket.WsAutoReconnectResult

/**
 * Decides an automatic reconnect: an intentional stop wins, then a backgrounded app suppresses it.
 */
object WsAutoReconnectPolicy {
    fun decide(reconnectSuppressed: Boolean, networkUsable: Boolean): WsAutoReconnectResult = when {
        reconnectSuppressed -> WsAutoReconnectResult.REJECTED_INTENTIONAL
        !networkUsable -> WsAutoReconnectResult.SUPPRESSED_BACKGROUND
        else -> WsAutoReconnectResult.SCHEDULED
    }
}
