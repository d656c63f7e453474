package com.galnetra.work.sdk.aichat.remote

import android.alibaba.member.base.MemberInterface
import com.galnetra.work.sdk.aichat.remote.command.RcPairingService
import com.galnetra.work.sdk.aichat.remote.command.VpsSessionService
import com.galnetra.work.sdk.aichat.remote.model.AgentHubInstallJobCommandParams
import com.galnetra.work.sdk.aichat.remote.model.AgentInstallTargetMeta
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandOutcome
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.sdk.aichat.remote.model.VpsRecoveryState
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.websocket.WsMessage
import com.galnetra.work.sdk.aichat.remote.workspace.PreparedPreview
import com.galnetra.work.sdk.aichat.ws.seq.PullPendingResult
import com.galnetra.work.sdk.aichat.ws.seq.SeqGate
import com.galnetra.work.sdk.aichat.ws.seq.SeqWindowRegistry
import com.alibaba.fastjson.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import unnamed.DplLogger
import unnamed.RemoteContext
import unnamed.WsFrameDispatcher

class RemoteControlManager {
    private val logTag = "[LOG_TAG] "
    private val pairingService = RcPairingService()
    private val vpsSessionService = VpsSessionService()
    private val eventHub = WsFrameDispatcher()
    private val seqWindowRegistry = SeqWindowRegistry()
    private val seqGate = SeqGate()
    private val pendingCommands = ConcurrentHashMap<String, CompletableDeferred<PullPendingResult>>()
    private val recoveryState = MutableStateFlow<VpsRecoveryState>(VpsRecoveryState.Idle)
    private var targetDeviceId: String? = null
    private val currentEpoch = AtomicLong(0L)
    private val connectGuard = AtomicBoolean(false)
    var onCancel: (() -> Unit)? = null
    var onSandboxStatus: ((VpsSandboxStatus) -> Unit)? = null

    companion object

    sealed class Outcome {
        class DeviceSession(
            val deviceId: Long,
            val sessionId: String
        ) : Outcome()

        class Skipped(
            val skipReason: String,
            val error: RemoteCommandException
        ) : Outcome()
    }

    class ParsedPayload(
        val json: JSONObject?,
        val rawJson: String?
    ) {
        companion object {
            /**
             * One shared instance is returned for every empty result.
             */
            private val EMPTY = ParsedPayload(null, null)

            fun empty(): ParsedPayload = EMPTY
        }
    }

    private fun buildLogKey(): String {
        // The key joins member id, target device id and epoch with "|". With no target device and
        // epoch 0 it reads "<memberId>||0".
        return "${MemberInterface.getInstance().getMemberId()}|${targetDeviceId ?: ""}|${getConnectionEpoch()}"
    }

    private fun parseWsMessage(msg: WsMessage): ParsedPayload {
        return when (msg) {
            is WsMessage.Chat -> {
                parseRawJson(msg.payloadValue.message)
            }

            is WsMessage.Event -> {
                // The results for seq hints and pending pulls both give an empty payload here, so
                // no JSON is parsed for them.
                if (msg.payloadValue.method == "message.seqHint.result" ||
                    msg.payloadValue.method == "message.pullPending.result"
                ) {
                    ParsedPayload.empty()
                } else {
                    // When the event carries no raw JSON, an equivalent object with type "event",
                    // the method and the payload is built and parsed the same way.
                    parseRawJson(
                        msg.payloadValue.rawJson ?: JSONObject().apply {
                            put("type", "event")
                            put("method", msg.payloadValue.method)
                            put("payload", msg.payloadValue.payload)
                        }.toJSONString()
                    )
                }
            }

            is WsMessage.Response -> ParsedPayload(msg.body, null)
            is WsMessage.Reply -> ParsedPayload(msg.body, null)
            is WsMessage.Push -> ParsedPayload(msg.body, null)
            is WsMessage.Unknown -> parseRawJson(msg.rawValue)
            else -> ParsedPayload.empty()
        }
    }

    private suspend fun runVpsConnect(trigger: String) {
        if (isEntrySkipped("connect_vps_prepare")) {
            return
        }
        if (skipIfOffline("connect_vps_prepare") { recoverVps(trigger) }) {
            return
        }
        // An unsupported session is reported as a gated connect, and nothing is prepared.
        if (!isVpsSessionSupported()) {
            reportConnectionGate("connect_task", trigger)
            return
        }

        // The guard is cleared only after the skip, offline and support checks pass, so an early
        // return leaves it unchanged.
        connectGuard.set(false)

        // The callback from prepareVpsSession fills this in, so the failure handler gets whatever
        // context was reached. It stays null if the callback never ran.
        var context: RemoteContext? = null
        val prepared = prepareVpsSession(
            trigger,
            "connect_if_needed"
        ) {
            context = it
        }
        prepared.onSuccess { session ->
            tryConnectVps(session, trigger)
        }.onFailure { error ->
            handleConnectFailure(
                "connect_vps",
                trigger,
                context,
                error,
                true
            )
        }
    }

    suspend fun startAgentInstall(
        packageCode: String,
        requestKey: String,
        versionNo: String? = null,
        campaignId: String? = null,
        src: String? = null,
        locale: String? = null,
        targetAgent: AgentInstallTargetMeta? = null,
        flowId: String? = null,
        installAttemptId: String? = null,
        retryFailedJob: Boolean? = null,
    ): Result<RemoteCommandResponse> {
        // This is the same call as sendAgentInstallStart, with its outcome converted to a Result.
        return sendAgentInstallStart(
            packageCode = packageCode,
            requestKey = requestKey,
            versionNo = versionNo,
            campaignId = campaignId,
            src = src,
            locale = locale,
            targetAgent = targetAgent,
            flowId = flowId,
            installAttemptId = installAttemptId,
            retryFailedJob = retryFailedJob,
        ).asResult()
    }

    fun releasePendingPulls(requestIds: Collection<String>) {
        // Outside VPS mode the request ids are ignored.
        if (isVps()) {
            for (requestId in requestIds) {
                getPendingPull().release(requestId)
            }
        }
    }

    val completedFieldsListener: ((WsFrameDispatcher.CompletedFields) -> Unit)?
        get() = eventHub.completedFieldsListener

    suspend fun sendAgentInstallStart(
        packageCode: String,
        requestKey: String,
        versionNo: String?,
        campaignId: String?,
        src: String?,
        locale: String?,
        targetAgent: AgentInstallTargetMeta?,
        flowId: String?,
        installAttemptId: String?,
        retryFailedJob: Boolean?,
    ): RemoteCommandOutcome {
        return sendCommandOutcome(
            "agent.install.start",
            AgentHubInstallJobCommandParams.start(
                packageCode,
                versionNo,
                requestKey,
                campaignId,
                src,
                locale,
                targetAgent,
                flowId,
                installAttemptId,
                retryFailedJob
            )
        )
    }

    // Registers a fresh request id, sends it, then waits up to timeoutMs for the matching result.
    private suspend fun awaitPullPendingResult(
        timeoutMs: Long,
        send: suspend (String) -> Boolean
    ): PullPendingResult {
        val requestId = UUID.randomUUID().toString()
        val deferred = CompletableDeferred<PullPendingResult>()
        // The deferred is registered before sending so that a result delivered while send is still
        // running can still complete it.
        pendingCommands[requestId] = deferred

        val sent = send(requestId)
        // This is checked before the send flag, so a result that already arrived is returned even
        // if send reported false.
        if (deferred.isCompleted) {
            pendingCommands.remove(requestId)
            return deferred.await()
        }
        // A failed send returns an empty result at once instead of waiting out the timeout.
        if (!sent) {
            pendingCommands.remove(requestId)
            return PullPendingResult.empty()
        }
        // This is null on timeout and mapped to an empty result below, so callers never see an
        // exception for a missing reply.
        val outcome = withTimeoutOrNull(timeoutMs) {
            deferred.await()
        }
        // The id is removed on every path, so finished or timed-out requests leave no entry in the
        // map.
        pendingCommands.remove(requestId)
        return outcome ?: PullPendingResult.empty()
    }

    suspend fun preparePreview(
        conversationId: String,
        fileName: String,
        root: String,
        path: String,
        timeoutMs: Long
    ): Result<PreparedPreview> {
        val controller = filePreviewController()
        return controller.prepare(
            conversationId,
            fileName,
            root,
            path,
            timeoutMs
        )
    }

    private suspend fun runVpsSessionRestart(trigger: String) {
        if (isEntrySkipped("vps_restart_prepare")) {
            return
        }

        // This is captured the same way as in the connect path, so the failure handler gets the
        // context or null.
        var context: RemoteContext? = null
        val prepared = prepareVpsSession(
            trigger,
            "connect_if_needed"
        ) {
            context = it
        }
        prepared.onSuccess { session ->
            DplLogger.logVerbose(logTag, "[RC_FLOW][Manager] vps_restart_prepare_success vpsDeviceId=${session.vpsDeviceId} sessionId=${session.sessionId} sandboxStatus=${session.sandboxStatus}")
            tryConnectVps(session, trigger)
        }.onFailure { error ->
            handleConnectFailure(
                "restart_vps_session",
                trigger,
                context,
                error,
                true
            )
            // This runs after the failure handler. The copy keeps the other fields of the current
            // state and sets only the phase and error code.
            val latest = recoveryState.value
            recoveryState.value = latest.copy(
                phase = VpsRecoveryState.Phase.FAILED,
                errorCode = "SANDBOX_SESSION_RESTART_FAILED"
            )
        }
    }
}
