/*
 * Pure decision table mapping WebSocket state at network recovery to a decision. It checks ignore
 * reasons first, then throttling and a per-cycle budget, and only then chooses between a plain
 * reconnect and one that cancels a stale handshake.
 */
package unnamed

import com.galnetra.work.sdk.aichat.remote.websocket.WsNetworkReviveDecision

/**
 * 网络恢复时，判定当前 WebSocket 层应怎样响应。
 *
 * 这是一个纯状态机 object，不依赖 Android 运行时、不做任何副作用。
 */
object WsNetworkReviveDecider {

    /** 握手耗时达到该时长则视为 Zombie 握手。 */
    const val HANDSHAKE_TIMEOUT_MS = 5_000L

    /** 最短两次主动重连间隔。 */
    const val RECONNECT_THROTTLE_MS = 3_000L

    /** 单周期内最多主动重连次数。 */
    const val MAX_REVIVES_PER_CYCLE = 5

    /**
     * Branches are evaluated top-down and the first true one wins. A null handshakeElapsedMs means
     * no handshake is pending; 4999 is ignored as in flight, while 5000 passes on. If not
     * throttled and within budget, 5000 reaches the cancel-stale reconnect.
     */
    fun decide(
        intentionalClose: Boolean,
        hasReconnectTarget: Boolean,
        isConnected: Boolean,
        handshakeElapsedMs: Long?,
        credentialFetchInFlight: Boolean,
        connectOperationInFlight: Boolean,
        lastTriggerElapsedMs: Long?,
        reviveCountThisCycle: Int
    ): WsNetworkReviveDecision = when {
        intentionalClose -> WsNetworkReviveDecision.IGNORE_INTENTIONAL_CLOSE
        !hasReconnectTarget -> WsNetworkReviveDecision.IGNORE_NO_TARGET
        isConnected -> WsNetworkReviveDecision.IGNORE_ALREADY_CONNECTED

        // 握手进行中且未超时：忽略。
        (handshakeElapsedMs != null && handshakeElapsedMs < HANDSHAKE_TIMEOUT_MS) -> WsNetworkReviveDecision.IGNORE_SOCKET_IN_FLIGHT
        credentialFetchInFlight -> WsNetworkReviveDecision.IGNORE_CREDENTIAL_FETCH_IN_FLIGHT
        connectOperationInFlight -> WsNetworkReviveDecision.IGNORE_CONNECT_OPERATION_IN_FLIGHT

        // 限流。
        lastTriggerElapsedMs != null &&
            lastTriggerElapsedMs < RECONNECT_THROTTLE_MS -> WsNetworkReviveDecision.IGNORE_THROTTLED

        // 预算：累计达到上限后本周期不再 revive。
        reviveCountThisCycle >= MAX_REVIVES_PER_CYCLE ->
            WsNetworkReviveDecision.IGNORE_REVIVE_BUDGET_EXHAUSTED

        // Zombie 握手：重连并取消残留的握手。
        (handshakeElapsedMs != null && handshakeElapsedMs >= HANDSHAKE_TIMEOUT_MS) -> {
            WsNetworkReviveDecision.RECONNECT_NOW_CANCEL_STALE_HANDSHAKE
        }

        else -> WsNetworkReviveDecision.RECONNECT_NOW
    }
}
