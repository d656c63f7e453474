package com.galnetra.work.sdk.aichat.remote

import android.alibaba.member.base.MemberInterface
import android.os.SystemClock
import com.galnetra.work.sdk.aichat.remote.command.VpsSessionService
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode
import com.galnetra.work.sdk.aichat.remote.model.VpsReadyTrace
import com.galnetra.work.sdk.aichat.remote.model.VpsRecoveryState
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.telemetry.WorkTelemetry
import com.galnetra.work.sdk.aichat.remote.websocket.WsClient
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.galnetra.work.sdk.aichat.remote.workspace.FilePreviewController
import com.galnetra.work.sdk.aichat.ws.seq.RemoteSeqFeatureFlags
import com.galnetra.work.sdk.aichat.ws.seq.SeqWindowRegistry
import com.galnetra.work.sdk.auth.ConnectorSelection
import com.alibaba.fastjson.JSONObject
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.StateFlow
import unnamed.ConversationCache
import unnamed.WorkspaceRuntimeTracker
import unnamed.WsFrameDispatcher

class RemoteControlManager private constructor() {

    companion object {
    }

    // ---- State ----

    private var sessionId: String? = null
    private var vpsDeviceId: Long? = null
    @Volatile private var sandboxStatus: VpsSandboxStatus? = null
    private var targetDeviceId: String? = null
    private var lastVpsStatusAt: Long = 0L
    var onCancel: (() -> Unit)? = null
    var onSandboxStatus: ((VpsSandboxStatus) -> Unit)? = null
    private lateinit var linkType: RcLinkType

    private class ParsedPayload(
        val json: JSONObject?,
        val rawJson: String?
    ) {
        companion object {
            val EMPTY = ParsedPayload(null, null)
        }
    }

    private sealed class Outcome {
        class read(val deviceId: Long, val sessionId: String) : Outcome()
        class Skipped(
            val skipReason: String,
            val error: RemoteCommandException
        ) : Outcome()
    }

    private lateinit var wsClient: WsClient
    // Generation counter: captured when a status request is sent. If it has advanced by the
    // time the response arrives, the response belongs to an older scope and is discarded.
    private lateinit var requestCounter: AtomicLong
    private lateinit var eventHub: WsFrameDispatcher
    private lateinit var conversationStore: ConversationCache
    private lateinit var connectionEpoch: AtomicLong
    private lateinit var gapRecoveryController: Lazy<FilePreviewController>
    private lateinit var seqWindowRegistry: SeqWindowRegistry
    private lateinit var seqWindow: RemoteSeqFeatureFlags
    private lateinit var recoveryState: StateFlow<VpsRecoveryState>
    @Volatile private var targetPcVersion: String? = null
    private lateinit var vpsSessionService: VpsSessionService

    /**
     * Resolves the vpsDeviceId and sessionId needed for a keep-alive dispatch, or a skip reason
     * with the error to report when the connection, account, sandbox or ids are not ready.
     */
    private fun resolveKeepAliveTarget(): Outcome {
        // Checks run in a fixed order (connection, account, sandbox, ids), and the first one that
        // fails decides the reported error.
        if (wsClient.connectionState.value !is WsConnectionState.Connected) {
            return Outcome.Skipped(
                skipReason = "ws_disconnected",
                error = RemoteCommandException(RemoteErrorCode.WS_DISCONNECTED)
            )
        }
        if (!isVpsSessionSupported()) {
            return Outcome.Skipped(
                skipReason = "account_not_ready",
                error = RemoteCommandException(RemoteErrorCode.AUTH_REQUIRED)
            )
        }
        // Only an ACTIVE sandbox is kept alive.
        if (sandboxStatus != VpsSandboxStatus.ACTIVE) {
            return Outcome.Skipped(
                skipReason = "sandbox_not_active",
                error = RemoteCommandException(
                    RemoteErrorCode.EXECUTION_ERROR.code,
                    "keepVpsSessionAlive failed: sandbox is not active"
                )
            )
        }
        // Both values are copied into locals so the null check and the returned ids refer to the
        // same reading, and so the smart cast from Long? works.
        val deviceId = vpsDeviceId
        val sid = getSessionId()
        if (deviceId == null || sid == null) {
            return Outcome.Skipped(
                skipReason = "vpsDeviceId=${deviceId ?: "null"} sessionId=${sessionId ?: ""}",
                error = RemoteCommandException(
                    RemoteErrorCode.EXECUTION_ERROR.code,
                    "keepVpsSessionAlive failed: vpsDeviceId or sessionId is not ready"
                )
            )
        }
        return Outcome.read(deviceId, sid)
    }
    suspend fun updateDeviceSettings(settings: Map<String, Any?>): Result<RemoteCommandResponse> =
        sendCommand("device.settings.update", settings)

    /**
     * Query the current device status. The response is discarded when the user, the target
     * device or the generation changed while it was in flight; a successful response is
     * applied via [applyWorkSpaceResponse].
     */
    @JvmOverloads
    suspend fun getDeviceStatus(
        onRequestId: ((String) -> Unit)? = null
    ): Result<RemoteCommandResponse> {
        // The user, target device and generation are captured before sending. They are compared
        // again once the response arrives.
        val capturedUserId = MemberInterface.getInstance().getCurrentUserId()
        val capturedDeviceId = targetDeviceId
        val capturedGeneration = requestCounter.get()
        val eventContext = WorkspaceRuntimeTracker.buildContext(linkType.name.lowercase())
        val outcome = sendCommandOutcome("device.status")
        // This runs before the result is examined, so callers get the requestId even when the
        // command failed.
        onRequestId?.invoke(outcome.requestId)
        return outcome.asResult().mapCatching { res ->
            synchronized(requestCounter) {
                if (
                    MemberInterface.getInstance().getCurrentUserId() != capturedUserId ||
                    targetDeviceId != capturedDeviceId ||
                    requestCounter.get() != capturedGeneration
                ) {
                    WorkspaceRuntimeTracker.emitEvent(
                        "response_discard",
                        eventContext + mapOf(
                            "commandEvent" to "device.status",
                            "requestId" to outcome.requestId,
                            "stage" to "after_response",
                            "layer" to "transport_gate",
                            "reason" to "scope_or_device_changed",
                            "capturedGeneration" to capturedGeneration.toString(),
                            "currentGeneration" to requestCounter.get().toString(),
                        )
                    )
                    // mapCatching catches this throwable, so the caller receives Result.failure
                    // carrying the CancellationException. The response is not applied.
                    throw CancellationException(
                        "Space status was superseded by a newer observation or connection"
                    )
                }
                // A response that reports failure is still returned to the caller, but it never
                // changes local state.
                if (res.success) applyWorkSpaceResponse(res)
            }
            res
        }
    }

    fun setPcVersion(version: String) {
        updatePcVersion(version, false)
    }

    suspend fun downloadPreviewBytes(downloadUrl: String): Result<ByteArray> =
        filePreviewController().downloadBytes(downloadUrl)

    /**
     * Keeps the VPS session alive using the current vpsDeviceId and sessionId.
     */
    suspend fun keepVpsSessionAlive(): Result<Boolean> {
        val target = when (val resolved = resolveKeepAliveTarget()) {
            is Outcome.Skipped -> {
                // No request is sent when a precondition fails.
                return Result.failure(resolved.error)
            }
            is Outcome.read -> resolved
        }
        return vpsSessionService.keepAlive(target.deviceId, target.sessionId)
    }

    /**
     * Succeeds when the WebSocket is connected and the sandbox is ACTIVE or WARMING; otherwise
     * emits a `vps_readiness_not_ready` event and returns a failure Result.
     */
    private fun checkReadiness(
        wsState: WsConnectionState,
        sandbox: VpsSandboxStatus?,
        captureId: String
    ): Result<VpsSandboxStatus> {
        // WARMING counts as ready here, while keep-alive accepts only ACTIVE.
        if (wsState is WsConnectionState.Connected &&
            (sandbox == VpsSandboxStatus.ACTIVE || sandbox == VpsSandboxStatus.WARMING)
        ) return Result.success(sandbox)

        WorkTelemetry.emitEvent(
            "vps_readiness_not_ready",
            mapOf(
                "rcLinkType" to linkType.name,
                "stage" to captureId,
                "wsState" to wsState::class.simpleName,
                "sandboxStatus" to sandbox?.value,
                "connectionCycleId" to wsClient.connectionCycleId(),
                "prepareRequestId" to wsClient.prepareRequestId(),
                "vpsSessionId" to sessionId
            )
        )

        val wsStateName = wsState::class.simpleName
        val reason = """VPS not ready at $captureId: ws=$wsStateName sandbox=${sandbox?.value ?: "unknown"}"""
        // Example: a Failed state carrying its own error code reports that code. Any other
        // non-ready state reports EXECUTION_ERROR.
        val errorCode = (wsState as? WsConnectionState.Failed)?.errorCode?.code
            ?: RemoteErrorCode.EXECUTION_ERROR.code
        return Result.failure(
            RemoteCommandException(errorCode, reason)
        )
    }

    /**
     * True when the trace was started more than 20 minutes ago.
     */
    private fun isReadyTraceStale(trace: VpsReadyTrace): Boolean =
        (SystemClock.elapsedRealtime() - trace.startedAtElapsedMs) > 1200000L

    /**
     * Null model values go into the payload as null entries rather than being omitted.
     */
    suspend fun updateConversationModel(
        conversationId: String,
        sessionModel: String?,
        sessionModelDisplayName: String?
    ): Result<RemoteCommandResponse> =
        sendCommand(
            "conversation.update",
            mapOf(
                "conversationId" to conversationId,
                "sessionModel" to sessionModel,
                "sessionModelDisplayName" to sessionModelDisplayName
            )
        )

    /**
     * This shares the "conversation.update" command with updateConversationModel and differs only
     * in the payload keys.
     */
    suspend fun updateConversationConnectorSelection(
        conversationId: String,
        selection: ConnectorSelection
    ): Result<RemoteCommandResponse> =
        sendCommand(
            "conversation.update",
            mapOf(
                "conversationId" to conversationId,
                "metadata" to selection.toJson()
            )
        )

    /**
     * The first call creates the controller through Lazy. Later calls reuse the same instance.
     */
    private fun filePreviewController(): FilePreviewController =
        gapRecoveryController.value

    /**
     * Example: " abc " becomes "abc". Blank values, or values containing "PENDING_INIT" in any
     * case such as "pending_init_2", yield null and are treated as not ready.
     */
    private fun getSessionId(): String? = sessionId
        ?.trim()
        ?.takeIf { it.isNotEmpty() && !it.contains("PENDING_INIT", ignoreCase = true) }

    /** Clears the cached state of a conversation. */
    fun clearConversation(conversationId: String) {
        conversationStore.remove(conversationId)
    }

    /**
     * Installs (or clears) the completed-fields listener on the frame dispatcher.
     */
    fun setOnCompletedFieldsListener(
        listener: ((WsFrameDispatcher.CompletedFields) -> Unit)?
    ) {
        eventHub.setCompletedFieldsListener(listener)
    }
}
