package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.command.VpsSessionService
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.websocket.WsClient
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.galnetra.work.sdk.aichat.ws.seq.PendingPullController
import com.galnetra.work.sdk.aichat.ws.seq.SeqWindowRegistry
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

class RemoteControlManager(
    private val wsClient: WsClient,
    private val vpsSessionService: VpsSessionService,
    private val seqWindowRegistry: SeqWindowRegistry,
) {

    companion object {
        // 20 min
        const val RECOVERY_TIMEOUT_MS = 20 * 60 * 1000L

        @JvmField
        val LOCK = Any()
    }

    private var callback: (() -> Unit)? = null

    /**
     * Built on the first getPendingPull call; every later call returns that same instance.
     */
    private val pendingPull by lazy { PendingPullController(seqWindowRegistry) }

    private val sequenceCounter = AtomicLong()

    sealed class Outcome {
        /** 前置检查未通过而跳过，附带跳过原因与错误。 */
        class Skipped(
            val skipReason: String,
            val error: RemoteCommandException,
        ) : Outcome()

        /** 目标 device / session。 */
        class DeviceSession(
            val deviceId: Long,
            val sessionId: String,
        ) : Outcome()
    }

    /**
     * 等待 VPS WS 连接状态稳定（相对 baselineFailureSeq 判定）。
     * 15 秒内未稳定则返回当前状态。
     */
    suspend fun awaitVpsWsSettled(baselineFailureSeq: Long?): WsConnectionState {
        // Waits at most 15 seconds. On timeout the current state is returned as is, so callers may
        // receive a state that has not settled.
        val settled = withTimeoutOrNull(15_000L) {
            wsClient.connectionState
                .first { state -> state.isSettledSince(baselineFailureSeq) }
        }
        // A null from withTimeoutOrNull here means only a timeout, because first never yields
        // null.
        return settled ?: wsClient.connectionState.value
    }

    fun getPendingPull(): PendingPullController = pendingPull
}
