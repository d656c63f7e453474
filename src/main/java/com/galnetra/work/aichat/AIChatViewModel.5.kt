package com.galnetra.work.aichat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galnetra.work.aichat.components.typewriter.ChatPlaybackController
import com.galnetra.work.aichat.model.ChatRound
import com.galnetra.work.aichat.model.HistoryRoundsUpdate
import com.galnetra.work.aichat.model.StreamingRoundUpdate
import com.galnetra.work.aichat.share.ChatShareCoordinator
import com.galnetra.work.link.LinkReadinessPhase
import com.galnetra.work.link.LinkReason
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Role
import com.galnetra.work.sdk.aichat.model.Status
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.store.ConversationRepository
import com.galnetra.work.sdk.aichat.store.ConversationStateStore
import com.galnetra.work.sdk.auth.ConnectorSelection
import com.galnetra.work.session.SessionTracer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import unnamed.AppLog
import unnamed.ChatNavigationEvent
import unnamed.ChatPanelState
import unnamed.ConnectorOption
import unnamed.ConversationTracker
import unnamed.MessageCache
import unnamed.StoppedTurnStore
import unnamed.TraceReporter
import unnamed.WorkspacePathResolver

class AIChatViewModel : ViewModel() {
    var historyRoundCount: Int = 0
    var lastHistoryRoundId: String? = null
    var contextRevision: Long = 0L
    var activeRunId: String? = null
    var selectedDeviceId: String? = null
    var initialized: Boolean = false

    // Receives an action and decides whether it may run now.
    var actionGuard: ((() -> Unit) -> Boolean)? = null

    private var historyUpdateSeq: Long = 0L
    var pendingJob: Job? = null
    private var streamingUpdateSeq: Long = 0L
    val stateMutex: Mutex = Mutex()
    val connectorSelection: LiveData<ConnectorSelection> = connectorSelectionData
    private val _streamingRoundUpdates = MutableLiveData<StreamingRoundUpdate>()
    val streamingRoundUpdates: LiveData<StreamingRoundUpdate> = _streamingRoundUpdates
    private val playbackController = ChatPlaybackController()
    val stoppedTurnStore: StoppedTurnStore by lazy { createStoppedTurnsStore() }
    private val conversationTracker = ConversationTracker()
    private val _isLoading: MutableLiveData<Boolean>
    val isLoading: LiveData<Boolean>
    private val _errorMessage: MutableLiveData<String>
    val errorMessage: LiveData<String>
    val canSend: LiveData<Boolean>
    private val _navigationEvent: MutableLiveData<ChatNavigationEvent>
    val navigationEvent: LiveData<ChatNavigationEvent>
    val typewriterEnabled: LiveData<Boolean>
    private val title: MediatorLiveData<String>
    val panelState: LiveData<ChatPanelState>
    private val _statusText: MutableLiveData<String>
    val statusText: LiveData<String>
    val connectorOptions: LiveData<List<ConnectorOption>>

    /**
     * The tracker is notified before the field is assigned, so code running inside
     * onConversationChanged still reads the previous conversationId.
     */
    var conversationId: String
        set(value) {
            conversationTracker.onConversationChanged(value)
            field = value
        }

    private val workspaceIdFlow: MutableStateFlow<String>
    var agentId: String
    var linkType: RcLinkType
    val uiState: LiveData<UiState>
    var messages: List<ChatMessage>
    private val scope: CoroutineScope
    private val currentAgent: MutableLiveData<AgentVO>
    val artifactsVisible: LiveData<Boolean>
    val displayTitle: LiveData<String>
    private val shareCoordinator: ChatShareCoordinator

    fun publishHistoryRounds(rounds: List<ChatRound>, animateNew: Boolean = false) {
        scope.launch {
            val prepared = playbackController.prepareHistoryRounds(
                conversationId,
                rounds,
                typewriterEnabled.value == true,
                animateNew
            )
            val target = _historyRoundUpdates
            // The counter is bumped inside the coroutine, right before the update is emitted, so
            // each HistoryRoundsUpdate carries a strictly larger sequence than the one before,
            // even when the round lists are equal.
            historyUpdateSeq += 1L
            target.value = HistoryRoundsUpdate(historyUpdateSeq, prepared)
        }
    }

    private fun emitStreamingRound(round: ChatRound, isFrame: Boolean) {
        // Pre-increment, so the first streaming update carries sequence 1 and each later one is
        // one higher.
        _streamingRoundUpdates.value = StreamingRoundUpdate(++streamingUpdateSeq, round.id, round.items, isFrame)
    }

    // Agent id (falling back to the stored id), name and avatar of the current agent.
    fun resolveAgentIdentity(): Triple<String?, String?, String?> {
        val agent = currentAgent.value
        if (agent == null) {
            val fallbackId = agentId
            return Triple(if (fallbackId.isBlank()) null else fallbackId, null, null)
        }
        val id = agent.id
        // A blank agent id falls back to the stored agentId.
        val resolvedId = if (id.isBlank()) agentId else id
        // avatarUrl is preferred, and avatar is used only when it is null.
        return Triple(resolvedId, agent.name, agent.avatarUrl ?: agent.avatar)
    }

    fun openWorkspaceFile(conversationId: String, filePath: String, requestId: String, workspaceRoot: String) {
        val (relativePath, absolutePath) = WorkspacePathResolver.resolve(filePath, workspaceRoot)
        _navigationEvent.value = ChatNavigationEvent.OpenFile(
            conversationId,
            filePath,
            requestId,
            linkType,
            relativePath,
            absolutePath
        )
    }

    private suspend fun ensureRuntimeReadyForSend(): Boolean {
        // On VPS a ready request is sent only when the link is not LOST; the wait that follows has
        // no failure path, so this branch always returns true.
        if (linkType == RcLinkType.VPS) {
            if (getSessionGateway().getLinkState(RcLinkType.VPS).phase != LinkReadinessPhase.LOST) {
                getSessionGateway().requestLinkReady(LinkReason.ASK)
            }
            // Suspends until the VPS link reports ready.
            getSessionGateway().linkReadyFlow(RcLinkType.VPS).first { it }
            return true
        }
        // On PC a failed wait logs the error and shows the device status message, and the send is
        // refused.
        val result = getSessionGateway().awaitLinkReady(RcLinkType.PC, LinkReason.ASK)
        val error = result.exceptionOrNull()
        if (error != null) {
            AppLog.e(
                "AccioWork-AIChatStream",
                "ensureRuntimeReadyForSend failed linkType=$linkType\n${error.stackTraceToString()}"
            )
            _errorMessage.value = getDeviceStatusMessage()
        }
        return result.isSuccess
    }

    fun publishStreamingRound(round: ChatRound, animateNew: Boolean) {
        scope.launch {
            val prepared = playbackController.prepareStreamingRound(
                round,
                typewriterEnabled.value == true,
                animateNew
            )
            emitStreamingRound(prepared, false)
        }
    }

    fun shareConversation(onResult: (Result<String>) -> Unit) {
        shareCoordinator.shareConversation(onResult)
    }

    fun reportDiagnostic(content: String, code: String, stage: String) {
        val trace = SessionTracer.startTrace(
            content,
            getSessionGateway().sessionKeyFor(linkType, selectedDeviceId),
            activeRunId
        )
        // No stage is reported when no trace was started.
        if (trace != null) {
            TraceReporter.reportStage(trace.traceId, code, stage)
        }
    }

    fun shareMessage(messageId: String, onResult: (Result<String>) -> Unit) {
        shareCoordinator.shareMessage(messageId, onResult)
    }

    fun reloadHistory() {
        // An empty conversationId leaves messages and counters unchanged.
        val id = conversationId.takeIf { it.isNotEmpty() } ?: return
        messages = MessageCache.getMessages(id)
        val rounds = toChatRounds(messages)
        // Count and last id are set at once, before the launched publish emits the rounds.
        historyRoundCount = rounds.size
        lastHistoryRoundId = rounds.lastOrNull()?.id
        publishHistoryRounds(rounds)
    }

    fun resolveTitle(): String {
        // The title is trimmed, so a whitespace-only title falls through to the agent name. With
        // no agent, or a blank name, the result is "Untitled".
        val trimmed = title.value?.trim()
        if (!trimmed.isNullOrEmpty()) {
            return trimmed
        }
        val name = currentAgent.value?.name
        if (name != null) {
            if (name.isBlank()) {
                return "Untitled"
            }
            return name
        }
        return "Untitled"
    }

    fun markSendFailed(conversationId: String, clientId: String, error: Throwable?, expectedContextRevision: Long) {
        val cached = MessageCache.getMessages(conversationId)
        val lastUserMessage = cached.lastOrNull { it.role == Role.USER }
        val isLatestUserMessage = lastUserMessage?.clientId == clientId
        if (isLatestUserMessage) {
            MessageCache.setGenerating(conversationId, false)
            // Only the most recent user message clears the generating and running flags. A failure
            // for an older message leaves them as they are.
            ConversationStateStore.setRunning(conversationId, false, "send-not-written")
        }
        // The FAILED status goes to the first cached message with this clientId and is written to
        // both the cache and the repository.
        val sent = cached.firstOrNull { it.clientId == clientId }
        if (sent != null) {
            val failed = sent.copy(status = Status.FAILED)
            MessageCache.upsertMessage(conversationId, failed)
            ConversationRepository.saveMessage(conversationId, failed)
        }
        // Only surface the error while the same conversation and context are still shown.
        if (error != null && isLatestUserMessage && expectedContextRevision == contextRevision &&
            this.conversationId == conversationId
        ) {
            _errorMessage.value = AccioWorkRuntime.describeError(error)
        }
    }

    fun resolveWorkspaceRoots(): List<String> {
        val effectiveAgentId = getEffectiveAgentId()
        val workspaceId = workspaceIdFlow.value
        // A blank workspace id selects the default roots for the link type and agent.
        if (workspaceId.isBlank()) {
            return getSessionGateway().getDefaultWorkspaceRoots(linkType, effectiveAgentId)
        }
        return getSessionGateway().getWorkspaceRoots(linkType, effectiveAgentId, workspaceId)
    }

    fun isPcUnavailable(): Boolean {
        if (linkType != RcLinkType.PC) {
            return false
        }
        // A missing device, or a selected device that is offline, makes PC unavailable before the
        // link state is checked.
        if (getPcDeviceGateway().isDeviceMissing()) {
            return true
        }
        val device = getPcDeviceGateway().getSelectedDevice()
        if (device != null && !device.online) {
            return true
        }
        val linkState = getSessionGateway().getLinkState(RcLinkType.PC)
        // A LOST link counts as unavailable only when it is terminal.
        return linkState.phase == LinkReadinessPhase.LOST && linkState.isTerminal
    }

    companion object
}
