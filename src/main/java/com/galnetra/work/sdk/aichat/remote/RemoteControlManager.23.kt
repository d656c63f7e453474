package com.galnetra.work.sdk.aichat.remote

import android.alibaba.member.base.MemberInterface
import android.os.SystemClock
import com.galnetra.work.sdk.aichat.remote.command.VpsSessionService
import com.galnetra.work.sdk.aichat.remote.model.AgentPluginBindingWire
import com.galnetra.work.sdk.aichat.remote.model.AgentPluginBindings
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode
import com.galnetra.work.sdk.aichat.remote.model.VpsPrepareSession
import com.galnetra.work.sdk.aichat.remote.model.VpsReadyTerminalSnapshot
import com.galnetra.work.sdk.aichat.remote.model.VpsReadyTrace
import com.galnetra.work.sdk.aichat.remote.websocket.WsClient
import com.galnetra.work.sdk.aichat.remote.websocket.WsMessage
import com.galnetra.work.sdk.aichat.store.RequestStore
import com.galnetra.work.sdk.aichat.ws.seq.SeqGate
import com.galnetra.work.sdk.aichat.ws.seq.SeqResponse
import com.galnetra.work.sdk.aichat.ws.seq.SeqWindowRegistry
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import unnamed.ConversationStore
import unnamed.DplLogger
import unnamed.RemoteContext

class RemoteControlManager {
    private data class MessagePair(val raw: String, val msg: WsMessage)

    /**
     * Result of a remote step: either skipped, with a reason and the error, or bound to a device
     * and session.
     */
    sealed class Outcome {
        data class Skipped(val skipReason: String, val error: RemoteCommandException) : Outcome()
        data class DeviceSession(val deviceId: Long, val sessionId: String) : Outcome()
    }

    internal val logTag = ""
    internal val wsClient: WsClient = WsClient()
    internal val linkType = RcLinkType.VPS
    private val vpsSessionService = VpsSessionService()
    internal val seqWindowRegistry = SeqWindowRegistry()
    internal val conversationStore = ConversationStore()
    internal val seqGate = SeqGate()
    private var targetDeviceId: String? = null
    @Volatile private var bindingSessionId: String? = null
    private var job: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pendingCommands = ConcurrentHashMap<String, CompletableDeferred<SeqResponse>>()
    private var connectionEpoch = 0L
    private val readyTrace = AtomicReference<VpsReadyTrace?>(null)
    private val terminalSnapshot = AtomicReference<VpsReadyTerminalSnapshot?>(null)
    private val bindingStale = MutableStateFlow(false)

    fun startMessageObserving() {
        startConnectionStateObserving()
        startSeqRecoveryObserving()
        // The two observers above are started on every call; only the message collector is guarded
        // against running twice.
        if (job?.isActive == true) return
        DplLogger.logVerbose(
            logTag,
            "[RC_FLOW][Manager] message_observer_start targetDeviceId=${targetDeviceId ?: ""}"
        )
        job = scope.launch {
            wsClient.messageFlow
                .map { message -> MessagePair(message.toString(), message) }
                .flowOn(Dispatchers.IO)
                .collect { pair ->
                    if (!seqGate.tryAccept(pair.raw)) {
                        DplLogger.logVerbose(
                            logTag,
                            "[RC_FLOW][Manager] gate_drop raw=${pair.raw.take(512)}"
                        )
                        return@collect
                    }
                    when (pair.msg) {
                        is WsMessage.SetTarget -> {
                            // Kept so that answers sent later through submitAnswers are addressed
                            // to this device.
                            targetDeviceId = pair.msg.targetDeviceId
                            DplLogger.logVerbose(
                                logTag,
                                "[RC_FLOW][Manager] set_target_apply target=${pair.msg.targetDeviceId}"
                            )
                        }
                        is WsMessage.Answers -> {
                            DplLogger.logVerbose(
                                logTag,
                                "[RC_FLOW][Manager] recv_answers requestId=${pair.msg.requestId} cancelled=${pair.msg.cancelled} hasTarget=${pair.msg.targetDeviceId != null}"
                            )
                            AgentAnswerReceiver.receiveAnswers(
                                requestId = pair.msg.requestId,
                                answers = pair.msg.answers,
                                cancelled = pair.msg.cancelled,
                                targetDeviceId = pair.msg.targetDeviceId,
                                submitMode = pair.msg.submitMode,
                                questionAnnotations = pair.msg.questionAnnotations
                            )
                        }
                        is WsMessage.Question -> {
                            val question = AgentQuestion(
                                requestId = pair.msg.requestId,
                                question = pair.msg.question,
                                context = pair.msg.context,
                                options = pair.msg.options,
                                enabled = true,
                                questionId = pair.msg.questionId,
                                shouldCreateFvcRequest = pair.msg.shouldCreateFvcRequest,
                                questions = pair.msg.questions
                            )
                            DplLogger.logVerbose(
                                logTag,
                                "[RC_FLOW][Manager] recv_question requestId=${pair.msg.requestId} fvcRequest=${pair.msg.shouldCreateFvcRequest} prompt=${pair.msg.question.take(80)}"
                            )
                            // Listeners get the question before it is stored with the
                            // waiting-for-device-action status.
                            AgentQuestionBus.publish(question)
                            RequestStore.storeQuestion(
                                oss = question.context?.oss,
                                askRequestStatus = RequestStatus.ASK_RECEIVED_WAITING_DEVICE_ACTION,
                                isNewRequest = true,
                                askMsg = question
                            )
                        }
                        else -> {
                            DplLogger.logVerbose(
                                logTag,
                                "[RC_FLOW][Manager] skip_non_biz type=${pair.msg.javaClass.simpleName}"
                            )
                        }
                    }
                }
        }
    }

    fun clearConversation(conversationId: String) {
        conversationStore.remove(conversationId)
    }

    suspend fun getPluginBindings(agentId: String, conversationId: String?): Result<AgentPluginBindings?> = runCatching {
        // A blank agentId fails the Result before any command is sent.
        require(agentId.isNotBlank()) { "agentId is required" }
        // The key is taken before any send and compared after each reply; if it changed, the reply
        // belongs to an earlier connection and the call fails instead of returning it.
        val attemptKey = buildLogKey()
        if (isAgentEnabled()) {
            try {
                val params = AgentPluginBindingWire.params(agentId, conversationId)
                val response = sendCommand("agent.pluginBindings.list", params)
                if (attemptKey != buildLogKey()) error("Plugin binding connection changed")
                return@runCatching AgentPluginBindingWire.parse(response, agentId, requestWasSent = true)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // UNKNOWN_EVENT falls back to the conversation-scoped list below.
                if ((error as? RemoteCommandException)?.errorCode != "UNKNOWN_EVENT") throw error
                if (attemptKey != buildLogKey()) error("Plugin binding connection changed")
                // Records the connection on which the newer command was unknown and marks bindings
                // as not stale before using the conversation-scoped list.
                bindingSessionId = attemptKey
                bindingStale.value = false
            }
        }
        // Without a conversation the fallback list cannot be asked for, so the result is a
        // successful null.
        if (conversationId.isNullOrBlank()) return@runCatching null
        val legacyParams = mapOf("agentId" to agentId, "conversationId" to conversationId)
        val response = sendCommand("plugin.referenced.list", legacyParams)
        if (attemptKey != buildLogKey()) error("Plugin binding connection changed")
        AgentPluginBindingWire.parse(response, agentId, requestWasSent = false)
    }

    suspend fun startPluginInstall(
        pluginCode: String,
        requestKey: String,
        campaignId: String,
        src: String,
        locale: String,
        flowId: String?,
        installAttemptId: String?
    ): Result<RemoteCommandResponse> = sendPluginInstall(
        pluginCode = pluginCode,
        requestKey = requestKey,
        campaignId = campaignId,
        src = src,
        locale = locale,
        flowId = flowId,
        installAttemptId = installAttemptId
    ).asResult()

    /**
     * Requires the VPS link. Opens a ready cycle or adds a prepare attempt to the current one, and
     * returns the IDs the attempt should use.
     */
    fun beginReadyCycle(trigger: String, nextAction: String): RemoteContext {
        require(linkType == RcLinkType.VPS)
        // Lock-free loop on readyTrace: every path either returns after a successful compareAndSet
        // or retries with a fresh read, so concurrent callers never both start a cycle.
        while (true) {
            val existing = readyTrace.get()
            if (existing == null) {
                val connectionCycleId = UUID.randomUUID().toString()
                val prepareRequestId = UUID.randomUUID().toString()
                val envSnapshot = RemoteEventReporter.captureEnvSnapshot()
                val next = VpsReadyTrace(
                    connectionCycleId = connectionCycleId,
                    startedAtElapsedMs = SystemClock.elapsedRealtime(),
                    trigger = trigger,
                    prepareRequestId = prepareRequestId,
                    envSnapshot = envSnapshot
                )
                // Only the caller whose compareAndSet wins clears the terminal snapshot, pushes
                // the new IDs to wsClient, reports and starts tracking; a loser drops its UUIDs
                // and env snapshot and reuses the winner's trace on the next pass.
                if (readyTrace.compareAndSet(null, next)) {
                    terminalSnapshot.set(null)
                    wsClient.setConnectionCycleId(connectionCycleId)
                    wsClient.setPrepareRequestId(prepareRequestId)
                    RemoteEventReporter.reportVpsReady(linkType, trigger, connectionCycleId, true)
                    startVpsReadyTracking(connectionCycleId)
                    return RemoteContext(connectionCycleId, prepareRequestId, trigger, envSnapshot, nextAction)
                }
            } else {
                // A stale trace is cleared and the loop retries, which then takes the new-cycle
                // branch.
                if (isTraceStale(existing)) {
                    clearReadyTrace(existing, "stale_trace_superseded")
                    continue
                }
                // Same connection cycle, new attempt: for example prepareAttempt 1 becomes 2 with
                // a fresh prepareRequestId, while connectionCycleId stays the same.
                val nextAttempt = existing.prepareAttempt + 1
                val nextRequestId = UUID.randomUUID().toString()
                if (readyTrace.compareAndSet(existing, existing.copy(prepareAttempt = nextAttempt, prepareRequestId = nextRequestId))) {
                    wsClient.setConnectionCycleId(existing.connectionCycleId)
                    wsClient.setPrepareRequestId(nextRequestId)
                    return RemoteContext(
                        connectionCycleId = existing.connectionCycleId,
                        prepareRequestId = nextRequestId,
                        trigger = trigger,
                        envSnapshot = RemoteEventReporter.captureEnvSnapshot(),
                        nextAction = nextAction
                    )
                }
            }
        }
    }

    fun getAccessToken(): String = MemberInterface.getInstance().currentAccountAccessToken

    suspend fun prepareVpsSession(trigger: String, nextAction: String, onContextReady: (RemoteContext) -> Unit): Result<VpsPrepareSession> {
        // Filled by completeAttempt while the session is prepared; stays null if the call fails
        // before a context exists.
        val contextRef = Ref.ObjectRef<RemoteContext?>()
        try {
            val result = vpsSessionService.prepareSession {
                completeAttempt(trigger, nextAction, contextRef, onContextReady)
            }
            result.getOrNull()?.let { setVpsVersion(it.vpsVersion) }
            // Failures are reported only when a context was created; errors that are not
            // RemoteCommandException are reported as NETWORK_ERROR.
            result.exceptionOrNull()?.let { error ->
                contextRef.element?.let { context ->
                    reportPrepareFailure(
                        stage = "prepare_session",
                        errorCode = (error as? RemoteCommandException)?.errorCode ?: RemoteErrorCode.NETWORK_ERROR.code,
                        message = error.message ?: "VPS prepareSession failed",
                        context = context
                    )
                }
            }
            return result
        } catch (error: CancellationException) {
            // On cancellation the ready cycle opened for this attempt is ended before cancellation
            // continues upward.
            contextRef.element?.let { endReadyCycle("prepare_cancelled", it) }
            throw error
        }
    }

    fun submitAnswers(
        requestId: String,
        answers: Map<String, Any?>,
        cancelled: Boolean,
        mode: String,
        annotations: Map<String, Any?>?
    ): Boolean {
        val sent = sendText(WsMessage.buildAnswers(requestId, answers, cancelled, targetDeviceId, mode, annotations))
        // The request stays stored when sending fails, so it can still be answered later.
        if (sent) RequestStore.removeRequest(requestId)
        return sent
    }

    companion object {
        const val NO_ACTIVE_TRACE = "no_active_trace"
        @JvmField val LOCK = Any()
        const val SANDBOX_STATUS = "sandbox_status"
    }

}
