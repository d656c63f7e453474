package com.galnetra.work.sdk.aichat.remote

import android.os.SystemClock
import com.galnetra.work.sdk.aichat.remote.command.RcPairingService
import com.galnetra.work.sdk.aichat.remote.command.VpsSessionService
import com.galnetra.work.sdk.aichat.remote.model.MissingRemoteSpaceException
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.sdk.aichat.remote.model.SpacePayloadParser
import com.galnetra.work.sdk.aichat.remote.model.VpsReadyTerminalSnapshot
import com.galnetra.work.sdk.aichat.remote.model.VpsReadyTrace
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.websocket.WsClient
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.galnetra.work.sdk.aichat.ws.seq.SeqGate
import com.galnetra.work.sdk.aichat.ws.seq.SeqWindowRegistry
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import unnamed.dispatcherHost

class RemoteControlManager(
    val linkType: RcLinkType,
    val wsClient: WsClient,
    internal val pairingService: RcPairingService,
    val vpsSessionService: VpsSessionService,
) {
    companion object

    private var vpsConnectSyncJob: Job? = null

    internal val requestCounter = AtomicLong(0L)

    @Volatile
    var sandboxStatus: VpsSandboxStatus? = null

    /** First Active role-ready trace for a VPS connection cycle. */
    val vpsReadyTrace = AtomicReference<VpsReadyTrace?>(null)

    val seqWindowRegistry = SeqWindowRegistry()
    val seqGate = SeqGate(windowRegistry = seqWindowRegistry)
    val recoveryScheduler = RecoveryScheduler()

    var targetDeviceId: String? = null

    var lastCycleId: String? = null

    internal val terminalFailureSnapshot = AtomicReference<VpsReadyTerminalSnapshot?>(null)

    var lastUpdatedAt: Long = 0L

    var vpsDeviceId: Long? = null
        private set

    var onCancel: (() -> Unit)? = null

    sealed class Outcome {
        class Skipped(val skipReason: String, val error: RemoteCommandException) : Outcome()
        class DeviceSession(val deviceId: Long, val sessionId: String) : Outcome()
    }

    suspend fun refreshConnectorAuthorization(provider: String): Result<RemoteCommandResponse> {
        // Any other provider throws IllegalArgumentException instead of returning a failed Result.
        require(provider in setOf("alibaba", "ali1688"))
        return sendCommand(
            "connector.authorization.refresh",
            mapOf("provider" to provider),
            30_000L,
        )
    }

    suspend fun setActiveConversation(conversationId: String): Result<RemoteCommandResponse> =
        sendCommand(
            "conversation.active",
            mapOf("action" to "set", "conversationId" to conversationId),
        )

    private suspend fun tryAcquireVpsConnectSlot(owner: Job): Boolean {
        return withContext(dispatcherHost.io()) {
            // A second caller gets false while another job holds the slot, until that job releases
            // it.
            if (vpsConnectSyncJob != null) {
                false
            } else {
                vpsConnectSyncJob = owner
                true
            }
        }
    }

    suspend fun createConversation(
        agentId: String,
        name: String,
        sessionModel: String?,
        sessionModelDisplayName: String?,
        path: String?,
        conversationOptionId: String?,
    ): Result<RemoteCommandResponse> {
        // Null or blank optional fields are left out of the payload. The option id is nested as
        // metadata.conversationOption.optionId.
        val payload = buildMap<String, Any> {
            put("agentId", agentId)
            put("name", name)
            if (sessionModel != null && sessionModel.isNotBlank()) {
                put("sessionModel", sessionModel)
            }
            if (sessionModelDisplayName != null && sessionModelDisplayName.isNotBlank()) {
                put("sessionModelDisplayName", sessionModelDisplayName)
            }
            if (path != null && path.isNotBlank()) {
                put("path", path)
            }
            if (conversationOptionId != null && conversationOptionId.isNotBlank()) {
                put("metadata", mapOf("conversationOption" to mapOf("optionId" to conversationOptionId)))
            }
        }
        return sendCommand("conversation.create", payload)
    }

    private suspend fun releaseVpsConnectSlot(owner: Job) {
        // NonCancellable lets the release still run when the owning job is being cancelled.
        // Otherwise the slot could stay held.
        withContext(NonCancellable + dispatcherHost.io()) {
            // The identity check stops an owner that has already lost the slot from clearing a
            // newer owner's claim.
            if (vpsConnectSyncJob === owner) {
                vpsConnectSyncJob = null
            }
        }
    }

    /** Reports the pending ready trace once, if the socket is connected and the sandbox became active. */
    private fun emitReadyTrace(readySource: String) {
        // While the socket is not Connected, the trace is kept rather than cleared, so a later
        // call can still report it.
        if (wsClient.connectionState.value !is WsConnectionState.Connected) {
            return
        }
        var trace: VpsReadyTrace
        // Only the caller whose compareAndSet clears the trace goes on to report it, so each trace
        // is tracked once. Callers that find it null return. A trace that is not yet ACTIVE, or
        // has no activeSource, stays in place for a later call.
        do {
            trace = vpsReadyTrace.get() ?: return
            if (trace.sandboxStatus != VpsSandboxStatus.ACTIVE.value || trace.activeSource == null) {
                return
            }
        } while (!vpsReadyTrace.compareAndSet(trace, null))
        setPendingNote(trace.connectionCycleId)
        RemoteControlTracker.trackVpsReady(
            linkType,
            trace,
            readySource,
            trace.activeSource ?: "",
            vpsDeviceId?.toString(),
        )
    }

    /**
     * Java callers also get an overload with no argument.
     */
    @JvmOverloads
    suspend fun getCurrentSpaceSnapshot(
        onRequestId: ((String) -> Unit)? = null,
    ): Result<RemoteSpaceSnapshot> = runCatching {
        // The target is captured before the query so the answer can be matched to the device it
        // was asked for.
        val requestedTarget = targetDeviceId
        val response = querySpace(onRequestId).getOrThrow()
        // Drop the answer if the target changed while the query was in flight.
        if (requestedTarget != targetDeviceId || !response.success) {
            throw IllegalStateException("Space query was superseded or failed")
        }
        val parser = SpacePayloadParser
        // A null snapshot becomes MissingRemoteSpaceException when the payload says the space is
        // unavailable, and IllegalStateException otherwise.
        parser.snapshot(response.data?.result)
            ?: if (parser.isExplicitlyUnavailable(response.data?.result)) {
                throw MissingRemoteSpaceException()
            } else {
                throw IllegalStateException("Remote device returned an invalid space")
            }
    }

    private fun recordTerminalFailure(trace: VpsReadyTrace, errorCode: String, failureStage: String) {
        // Failures on non-VPS links are never recorded.
        if (linkType != RcLinkType.VPS) {
            return
        }
        // Only the first terminal failure is kept. Later failures are ignored while a snapshot is
        // already stored.
        terminalFailureSnapshot.compareAndSet(
            null,
            VpsReadyTerminalSnapshot(trace, "fail", errorCode, failureStage, SystemClock.elapsedRealtime()),
        )
    }

    suspend fun setDeviceLanguage(language: String): Result<RemoteCommandResponse> =
        sendCommand("device.language.set", mapOf("language" to language))
}
