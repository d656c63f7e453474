package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.command.RcPairingService
import com.galnetra.work.sdk.aichat.remote.command.RemoteCommandService
import com.galnetra.work.sdk.aichat.remote.command.VpsSessionService
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.telemetry.WorkTelemetry
import com.galnetra.work.sdk.aichat.remote.websocket.WsClient
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.galnetra.work.sdk.aichat.remote.websocket.WsMessage
import com.galnetra.work.sdk.aichat.store.RequestStore
import com.alibaba.fastjson.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import unnamed.RemoteContext
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext

class RemoteControlManager(
    private val linkType: RcLinkType,
    private val wsClient: WsClient,
    private val commandService: RemoteCommandService,
    private val pairingService: RcPairingService,
    private val vpsSessionService: VpsSessionService,
    private val scope: CoroutineScope,
) {

    companion object {
        private const val WS_CONNECT = "ws_connect"
        private const val SANDBOX_STATUS = "sandbox_status"
        private const val PREPARE_RESPONSE = "prepare_response"
        private const val SHORT_TIMEOUT_MS = 5_000L
        private const val FIFTEEN_SECONDS_MS = 15_000L
        private val LOCK = Any()
    }

    @Volatile
    private var sandboxStatus: VpsSandboxStatus? = null

    private var vpsSessionId: String? = null

    private var activeSessionId: String? = null

    private var activeRecoveryJob: Job? = null

    private val connectGuard = AtomicBoolean()

    private class ParsedPayload(
        val json: JSONObject?,
        val rawJson: String?,
    ) {
        companion object {
            val EMPTY = ParsedPayload(json = null, rawJson = null)
        }
    }

    sealed class Outcome {
        class DeviceSession(val deviceId: Long, val sessionId: String) : Outcome()
        class Skipped(val skipReason: String, val error: RemoteCommandException) : Outcome()
    }

    /**
     * Brings the VPS sandbox session up: waits on a connect operation already in flight,
     * or runs its own recovery while holding the connect slot.
     */
    suspend fun prepareVpsSessionForReadiness(): Result<VpsSandboxStatus> {
        // A kicked session is checked first, so it is reported as SESSION_KICKED rather than as a
        // network or auth failure.
        if (wsClient.isSessionKicked()) {
            return Result.failure(RemoteCommandException(RemoteErrorCode.SESSION_KICKED))
        }
        val entryRequest = skipIfOffline("readiness_repair") {
            repairReadiness()
        }
        // When the offline check returns true, the call ends with NETWORK_ERROR before any
        // link-type or VPS checks run.
        if (entryRequest) return Result.failure(RemoteCommandException(RemoteErrorCode.NETWORK_ERROR))
        // Only a manager built with the VPS link type can do this; any other type gets
        // EXECUTION_ERROR.
        if (linkType != RcLinkType.VPS) {
            return Result.failure(RemoteCommandException(RemoteErrorCode.EXECUTION_ERROR.code, "prepareVpsSessionForReadiness only on VPS manager"))
        }
        if (!isVpsSessionSupported()) {
            reportConnectionGate("readiness_repair", "readiness_repair")
            return Result.failure(RemoteCommandException(RemoteErrorCode.AUTH_REQUIRED))
        }
        connectGuard.set(false)

        // The in-flight job is read on the main thread.
        val inFlight = withContext(Dispatchers.Main.immediate) { activeRecoveryJob }
        if (inFlight != null) {
            reportPrepareSuppressed(
                "readiness_repair",
                "connection_operation_inflight",
            )
            // 120,000 + 60,000 ms gives a three-minute wait. join() yields true, and a timeout
            // yields null, which falls through to the timeout failure below.
            return withTimeoutOrNull(120_000 + 60_000) {
                inFlight.join()
                true
            }
                ?.let {
                    val latestState = wsClient.connectionState.value
                    // After the other operation finishes, a Failed socket state wins over any
                    // sandbox status, and a missing error code falls back to NETWORK_ERROR.
                    if (latestState is WsConnectionState.Failed) {
                        return Result.failure(
                            RemoteCommandException(
                                latestState.errorCode?.code ?: RemoteErrorCode.NETWORK_ERROR.code,
                                latestState.reasonText,
                            ),
                        )
                    }
                    resolveSandboxState(latestState, sandboxStatus, "inflight_operation")
                }
                ?: Result.failure(
                    RemoteCommandException(
                        RemoteErrorCode.EXECUTION_ERROR.code,
                        "VPS readiness timed out waiting for inflight connect operation",
                    ),
                )
        }

        // Nothing to do when the socket is connected and the sandbox is already up or warming.
        val currentStatus = sandboxStatus
        // This runs after the in-flight check, so a running connect is always awaited rather than
        // skipped on a stale status.
        if (wsClient.connectionState.value is WsConnectionState.Connected &&
            currentStatus != null &&
            currentStatus in listOf(VpsSandboxStatus.ACTIVE, VpsSandboxStatus.WARMING)
        ) {
            WorkTelemetry.trackEvent(
                "vps_prepare_suppressed",
                mapOf(
                    "rcLinkType" to linkType.name,
                    "trigger" to "readiness_repair",
                    "reason" to if (currentStatus == VpsSandboxStatus.ACTIVE) "already_active" else "already_warming",
                    "connectionCycleId" to wsClient.connectionCycleId,
                    "prepareRequestId" to wsClient.prepareRequestId,
                    "vpsSessionId" to vpsSessionId,
                ),
            )
            // This returns without creating a job or taking the connect slot.
            return Result.success(currentStatus)
        }
        ensureVpsConnectPrepared()

        // The job starts lazily so it never runs before it owns the connect slot, and a rejected
        // job is cancelled without having done any work.
        val newJob = scope.async(Dispatchers.IO, start = CoroutineStart.LAZY) {
            var failureContext: RemoteContext? = null
            val entry = "readiness_repair"
            val trigger = "connect_if_needed"
            // The callback keeps the recovery context so the failure report can include it. The
            // context stays null if the callback never fires.
            val connecting = runRecovery(entry, trigger) { context ->
                failureContext = context
            }
            connecting.fold(
                onSuccess = { prepared ->
                    val currentWsState = wsClient.connectionState.value
                    val nextReconnectDelay = if (currentWsState is WsConnectionState.Failed) {
                        currentWsState.seq
                    } else {
                        null
                    }
                    isSessionCurrent(prepared, entry)
                    val state = getRecoveryDelay(nextReconnectDelay)
                    val resolvedStatus = sandboxStatus ?: VpsSandboxStatus.fromValue(prepared.sandboxStatus)
                    onConnectionStateChanged(state, resolvedStatus, entry)
                },
                onFailure = {
                    reportFailure(
                        entry,
                        entry,
                        failureContext,
                        it,
                        true,
                    )
                    Result.failure(it)
                },
            )
        }
        // When the slot is held by another operation, this call fails instead of running a second
        // connect alongside it.
        if (!acquireConnectSlot(newJob)) {
            newJob.cancel()
            reportPrepareSuppressed(
                "readiness_repair",
                "connection_operation_inflight",
            )
            return Result.failure(
                RemoteCommandException(
                    RemoteErrorCode.EXECUTION_ERROR.code,
                    "VPS readiness repair superseded by another connect operation",
                ),
            )
        }
        newJob.start()
        return try {
            newJob.await()
        } catch (e: CancellationException) {
            newJob.cancel(e)
            // This rethrows if the caller itself was cancelled. Only a cancellation of the job
            // alone becomes a failure Result.
            coroutineContext.ensureActive()
            Result.failure(
                RemoteCommandException(
                    RemoteErrorCode.EXECUTION_ERROR.code,
                    e.message ?: "VPS readiness repair cancelled",
                ),
            )
        } catch (e: Throwable) {
            Result.failure(e)
        } finally {
            // The slot is released on every exit path, including success, failure and
            // cancellation, so a later call is not blocked by this job.
            releaseVpsConnectSlot(newJob)
        }
    }

    fun sendRequestText(requestId: String, text: String, cancelled: Boolean): Boolean {
        val sent = sendText(WsMessage.forRequest(requestId, text, cancelled, activeSessionId))
        // A request is marked sent only when sendText reports success. A failed send leaves it
        // unmarked.
        if (sent) {
            RequestStore.markSent(requestId)
        }
        return sent
    }
}
