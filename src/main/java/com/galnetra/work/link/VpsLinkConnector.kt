/*
 * Brings the VPS remote link to one of three readiness levels for a given reason and returns a
 * LinkContext describing it, wrapped in a Result. Each of the three ensure methods first checks
 * the login session, and if that session is invalid it still starts a connection but fails at
 * once. ensureReady queries the session status, lets VpsReadinessChecker choose between connecting
 * and preparing, then polls until the sandbox, websocket, target device and connectability all
 * line up. ensureCommandReady waits only for a target device id, and ensureWsReady waits for the
 * websocket, connectability and device id together. All three poll shared state on
 * AccioWorkRuntime.vpsManager with timeouts from the companion object, rethrow coroutine
 * cancellation and return any other error as Result.failure.
 */
package com.galnetra.work.link

import com.galnetra.android.app.R
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import unnamed.AccountSession
import unnamed.LinkContext
import unnamed.VpsReadinessChecker

internal class VpsLinkConnector : LinkConnector {
    /**
     * The token is stored before any work, but it is saved as the connection token only when the
     * whole wait ends in success.
     */
    suspend fun ensureReady(reason: LinkReason): Result<LinkContext> {
        val accessToken = AccioWorkRuntime.authToken
        AccioWorkRuntime.storeToken(accessToken)
        checkLoginSession(reason)?.let { return it }
        return runCatching {
            val vpsSessionRepository = AccioWorkRuntime.vpsManager
            // A kicked session fails straight away, without connecting or preparing.
            if (vpsSessionRepository.isSessionKicked()) {
                throw IllegalStateException("VPS session kicked")
            }
            val existingVpsTunnel =
                vpsSessionRepository.getConnectionState().value is WsConnectionState.Connected
            // A failed status query is not fatal here; it reaches the decision as
            // statusQuerySucceeded = false, with a null sandbox status.
            val statusResult = vpsSessionRepository.getVpsSessionStatus(false)
            // 只有鉴权失败时才直接抛出，其余失败交给就绪判定处理
            val statusError = statusResult.exceptionOrNull() as? RemoteCommandException
            // getOrThrow on a failed Result rethrows its exception, so an AUTH_REQUIRED error ends
            // the call instead of triggering a reconnect.
            if (statusError?.errorCode == RemoteErrorCode.AUTH_REQUIRED.code) {
                statusResult.getOrThrow()
            }
            val decision = VpsReadinessChecker.decideReadiness(
                wsConnected = existingVpsTunnel,
                statusQuerySucceeded = statusResult.isSuccess,
                sandboxStatus = statusResult.getOrNull()?.sandboxStatus
            )
            when (decision) {
                VpsReadinessDecision.READY -> Unit
                VpsReadinessDecision.PREPARE_AND_CONNECT -> connect(reason)
                // Preparing the session may already leave the websocket connected, so connect runs
                // only if it is still disconnected afterwards; a failed preparation throws and
                // becomes the returned failure.
                VpsReadinessDecision.PREPARE_SESSION -> {
                    vpsSessionRepository.prepareVpsSessionForReadiness().getOrThrow()
                    if (vpsSessionRepository.getConnectionState().value !is WsConnectionState.Connected) {
                        connect(reason)
                    }
                }
            }
            // An agent install may take up to 5 minutes (300,000 ms); every other reason gets 30
            // seconds.
            val waitForAgent = reason == LinkReason.AGENT_INSTALL
            val timeoutMs = if (waitForAgent) AGENT_INSTALL_TIMEOUT_MS else DEFAULT_READY_TIMEOUT_MS
            // 等待 WebSocket 连上后轮询会话状态，直到沙盒就绪且设备可连接
            val ready = withTimeoutOrNull(timeoutMs) {
                // Status is queried only once the websocket is connected.
                while (vpsSessionRepository.getConnectionState().value !is WsConnectionState.Connected) {
                    delay(POLL_INTERVAL_MS)
                }
                var latestStatusResult = vpsSessionRepository.getVpsSessionStatus(false)
                while (true) {
                    val latestError = latestStatusResult.exceptionOrNull() as? RemoteCommandException
                    if (latestError?.errorCode == RemoteErrorCode.AUTH_REQUIRED.code) {
                        latestStatusResult.getOrThrow()
                    }
                    val current = latestStatusResult.getOrNull()
                    // Success needs all four checks together: a non-blank target device id, a
                    // successful status query, a READY verdict for the latest sandbox status, and
                    // a connectable device.
                    if (!vpsSessionRepository.getTargetDeviceId().isNullOrBlank() &&
                        current != null &&
                        VpsReadinessChecker.decideReadiness(
                            wsConnected = true,
                            statusQuerySucceeded = true,
                            sandboxStatus = current.sandboxStatus
                        ) == VpsReadinessDecision.READY &&
                        AccioWorkRuntime.isDeviceConnectable()
                    ) return@withTimeoutOrNull true
                    // The do-while waits at least one interval before each new query and keeps
                    // waiting while the websocket is down, so a dropped connection pauses polling
                    // until it returns or the timeout fires.
                    do {
                        delay(POLL_INTERVAL_MS)
                    } while (vpsSessionRepository.getConnectionState().value !is WsConnectionState.Connected)
                    latestStatusResult = vpsSessionRepository.getVpsSessionStatus(false)
                }
            }
            // withTimeoutOrNull returns null on timeout, which is reported with the localized
            // device-disconnected message.
            if (ready != true) throw IllegalStateException(AccioWorkRuntime.getLocalizedString(R.string.work_chat_device_disconnected_message))
            Result.success(
                LinkContext(
                    linkType = RcLinkType.VPS,
                    manager = vpsSessionRepository,
                    targetDeviceId = vpsSessionRepository.getTargetDeviceId(),
                    commandReady = !vpsSessionRepository.getTargetDeviceId().isNullOrBlank(),
                    wsReady = true
                )
            )
        }.getOrElse { if (it is CancellationException) throw it; Result.failure(it) }.also { result ->
            if (result.isSuccess) {
                // The result here is the unwrapped inner Result, so a failure from the block
                // leaves the saved connection token unchanged.
                AccioWorkRuntime.saveConnectionToken(accessToken)
            }
        }
    }

    /**
     * Returns null when the session is valid so callers carry on; otherwise it calls connect with
     * the same reason and returns a failure.
     */
    fun checkLoginSession(reason: LinkReason): Result<LinkContext>? {
        if (AccountSession.isSessionValid()) return null
        connect(reason)
        return Result.failure(IllegalStateException("VPS login session is not valid"))
    }

    override suspend fun ensureCommandReady(reason: LinkReason): Result<LinkContext> {
        checkLoginSession(reason)?.let { return it }
        return runCatching {
            val vpsSessionRepository = AccioWorkRuntime.vpsManager
            // With a target device id already present this returns at once, without waiting for
            // the websocket; wsReady then reports the connection state at that moment.
            if (vpsSessionRepository.getTargetDeviceId().isNullOrBlank()) {
                connect(reason)
                // Polls every 300 ms for up to 30 seconds, about 100 checks.
                val ready = withTimeoutOrNull(COMMAND_READY_TIMEOUT_MS) {
                    while (vpsSessionRepository.getTargetDeviceId().isNullOrBlank()) {
                        delay(WS_POLL_INTERVAL_MS)
                    }
                    true
                }
                if (ready != true) throw IllegalStateException(AccioWorkRuntime.getLocalizedString(R.string.work_chat_device_disconnected_message))
            }
            Result.success(
                LinkContext(
                    linkType = RcLinkType.VPS,
                    manager = vpsSessionRepository,
                    targetDeviceId = vpsSessionRepository.getTargetDeviceId(),
                    commandReady = true,
                    wsReady = vpsSessionRepository.getConnectionState().value is WsConnectionState.Connected
                )
            )
        }.getOrElse { if (it is CancellationException) throw it; Result.failure(it) }
    }

    override fun connect(reason: LinkReason) {
        val accessToken = AccioWorkRuntime.authToken
        AccioWorkRuntime.storeToken(accessToken)
        // Only user-initiated reasons change the selected link type; automatic reasons reconnect
        // without touching it.
        if (reason == LinkReason.USER_SELECT || reason == LinkReason.USER_RETRY) {
            AccioWorkRuntime.updateSelectedLinkType(RcLinkType.VPS)
        }
        // The lowercased reason name is passed as the trigger to both the connect and the refresh
        // call.
        AccioWorkRuntime.vpsManager.connectVps(reason.name.lowercase())
        AccioWorkRuntime.vpsManager.refreshWithTrigger(reason.name.lowercase())
    }

    override suspend fun ensureWsReady(reason: LinkReason): Result<LinkContext> {
        checkLoginSession(reason)?.let { return it }
        return runCatching {
            val vpsSessionRepository = AccioWorkRuntime.vpsManager
            // Unlike ensureCommandReady, this always calls connect, even when the link already
            // looks ready.
            connect(reason)
            // Polls every 300 ms for up to 90 seconds, about 300 checks, and all three conditions
            // must hold in the same check.
            val ready = withTimeoutOrNull(WS_READY_TIMEOUT_MS) {
                while (true) {
                    if (vpsSessionRepository.getConnectionState().value is WsConnectionState.Connected &&
                        AccioWorkRuntime.isDeviceConnectable() &&
                        !vpsSessionRepository.getTargetDeviceId().isNullOrBlank()
                    ) {
                        return@withTimeoutOrNull true
                    }
                    delay(WS_POLL_INTERVAL_MS)
                }
            }
            if (ready != true) throw IllegalStateException(AccioWorkRuntime.getLocalizedString(R.string.work_chat_device_disconnected_message))
            Result.success(
                LinkContext(
                    linkType = RcLinkType.VPS,
                    manager = vpsSessionRepository,
                    targetDeviceId = vpsSessionRepository.getTargetDeviceId(),
                    commandReady = true,
                    wsReady = true
                )
            )
        }.getOrElse { if (it is CancellationException) throw it; Result.failure(it) }
    }

    /**
     * POLL_INTERVAL_MS paces the status polling in ensureReady; WS_POLL_INTERVAL_MS paces the
     * cheaper state checks in the other two methods.
     */
    companion object {
        const val DEFAULT_READY_TIMEOUT_MS = 30_000L

        const val COMMAND_READY_TIMEOUT_MS = 30_000L

        const val AGENT_INSTALL_TIMEOUT_MS = 5 * 60_000L
        const val POLL_INTERVAL_MS = 1_000L
        const val WS_POLL_INTERVAL_MS = 300L

        const val WS_READY_TIMEOUT_MS = 90_000L
    }
}
