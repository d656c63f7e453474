package com.galnetra.work.aichat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.galnetra.work.aichat.components.artifacts.ArtifactFileRepository
import com.galnetra.work.aichat.components.typewriter.ChatPlaybackController
import com.galnetra.work.aichat.model.PreviousPageRoundsUpdate
import com.galnetra.work.aichat.route.AIChatRoute
import com.galnetra.work.aichat.share.ChatShareCoordinator
import com.galnetra.work.runtime.PendingFirstTurnCoordinator
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.model.Attachment
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Role
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.store.ConversationRepository
import com.galnetra.work.sdk.aichat.store.PermissionRequestStore
import com.galnetra.work.sdk.aichat.store.RequestStore
import com.galnetra.work.sdk.aichat.store.SessionStatusStore
import com.galnetra.work.sdk.auth.ConnectorSelection
import com.galnetra.work.session.AccioWorkServices
import com.galnetra.work.session.PendingReferenceStore
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import unnamed.AccountContext
import unnamed.AttachmentState
import unnamed.ChatStateStore
import unnamed.ChatTitles
import unnamed.EmptyStateDecider
import unnamed.Logger2
import unnamed.MessageStore
import unnamed.ModelOption
import unnamed.RequestTracker
import unnamed.RoundSummaries
import unnamed.RoundSummary
import unnamed.SessionEvent
import unnamed.SessionEventChannel

class AIChatViewModel : ViewModel() {

    /**
     * Volatile because it is read and written from different threads.
     */
    @Volatile
    private var canLoadHistory: Boolean = false
    var clientId: String? = null
    private var revision: Long = 0L
    val title: MediatorLiveData<String> = MediatorLiveData()
    var pendingTempCid: String? = null
    var lastRequestId: String? = null
    private var cachedTitle: String? = null

    private var messagesSource: LiveData<List<ChatMessage>>? = null
    private var messagesObserver: Observer<List<ChatMessage>>? = null
    private var attributionSourceId: String? = null
    private val optionState =
        MutableLiveData<ChatUiState>()

    private val stateMutex = Mutex()
    var linkType: RcLinkType = RcLinkType.PC

    private val connectorSelection: LiveData<ConnectorSelection?> = connectorSelectionData

    val playbackController = ChatPlaybackController()
    val requestTracker = RequestTracker()
    private val dismissedRoundIds = HashSet<String>()
    private val emptyDecider = EmptyStateDecider()
    val attachmentState = AttachmentState()
    val previousPageUpdates = MutableLiveData<PreviousPageRoundsUpdate>()
    val canSend: LiveData<Boolean> = MutableLiveData()
    val hasMoreHistory = MutableLiveData<Boolean>()
    val paginationLoading = MutableLiveData<Boolean>()
    val isEmpty = MutableLiveData<Boolean>()
    val canStop: LiveData<Boolean> = MutableLiveData()
    val revisionLive: LiveData<Long> = MutableLiveData()
    val errorMessage = MutableLiveData<String?>()
    val chatStateStore: ChatStateStore

    /**
     * Publishes any completed rounds before the stores are flushed, so rounds already played stay
     * visible after the stop.
     */
    fun stopStreaming() {
        renderPlayback(suppress = true)
        MessageStore.flushPendingSnapshots()
        PendingReferenceStore.releaseReference(cachedTitle)
        // With no conversation id, only the local playback and reference cleanup above runs.
        val cid = conversationId.ifEmpty { null } ?: return

        val lastUserMessage = MessageStore.getMessages(cid)
            .lastOrNull { it.role == Role.USER }
        if (lastUserMessage != null) {
            // Uses uniqueId when present and falls back to id.
            runtimeHandle.markStopped(
                AccountContext.getInstance().getAccountId(),
                linkType,
                cid,
                lastUserMessage.uniqueId ?: lastUserMessage.id,
                lastUserMessage.requestId
            )
        }
        // Local streaming, request and permission state is cleared before choosing a path, so each
        // early return below still leaves the conversation idle.
        rememberConversation(cid)
        MessageStore.markTurnFinished(cid)
        MessageStore.setStreaming(cid, streaming = false)
        SessionStatusStore.setStreaming(cid, streaming = false, source = "user-stop")
        RequestStore.removeConversation(cid)
        PermissionRequestStore.removeByConversation(cid)

        // A first turn that is still pending is cancelled locally; nothing reached the server yet.
        if (AccioWorkServices.getPendingFirstTurnCoordinator().cancelByConversationId(cid)) {
            Logger2.info("AccioWork-AIChatStream", "stopStreaming: stopped pending first turn tempCid=$cid")
            return
        }

        // PC conversations still on a temporary id are only cleared locally.
        if (linkType == RcLinkType.PC && cid.startsWith("pending-")) {
            // Messages are kept when the temporary id is the pending first turn this view model is
            // still tracking.
            lastRequestId = cid
            if (pendingTempCid != cid) {
                MessageStore.clearConversation(cid)
                setDraftText("")
                _conversationId.value = ""
            }
            return
        }

        // Runs after local state is already cleared; a failure is only logged and does not restore
        // streaming.
        coroutineScope.launch {
            sessionGateway.stopConversation(linkType, cid, lastContent)
                .onFailure {
                    Logger2.error("AccioWork-AIChatStream", "stopConversation failed\n" + it.stackTraceToString())
                }
        }
    }

    fun renderPlayback(suppress: Boolean) {
        playbackController.takeCompletedRounds(suppress).forEach(::publishStreamingRound)
    }

    fun hasMessagesChanged(): Boolean {
        return cachedMessages == MessageStore.getMessages(currentConversationId())
    }

    fun refreshModelsForPanel() {
        coroutineScope.launch {
            sessionGateway.revalidateModels(linkType)
        }
    }

    fun refreshPendingVpsDataAfterActive() {
        // Only VPS links have pending data to refresh here.
        if (linkType != RcLinkType.VPS) {
            return
        }
        coroutineScope.launch {
            sessionGateway.refreshFeatures()
        }
    }

    fun submitPendingVpsFirstTurn(
        content: String,
        attachments: List<Attachment>,
        skills: List<String>,
        referencedPluginIds: List<String>,
        selectedModel: ModelOption,
        attribution: AIChatRoute?,
        selectedConnectorSelection: ConnectorSelection?,
        onAccepted: () -> Unit,
    ) {
        // A blank workspace path is sent as null rather than as an empty string.
        val workDirectory = resolveWorkspacePath().takeIf { !it.isBlank() }
        val coordinator = AccioWorkServices.getPendingFirstTurnCoordinator()
        val submission = coordinator.submit(
            PendingFirstTurnCoordinator.Input(
                agentId = agentId.takeIf { attribution == null && !it.isBlank() },
                content = content,
                rawAttachments = attachments,
                skills = skills,
                pluginIds = referencedPluginIds,
                modelId = selectedModel.readId(),
                modelName = selectedModel.getName(),
                modelNameKey = selectedModel.getNameKey(),
                routeKey = routeKey,
                requestedTempCid = clientId,
                workDirectory = workDirectory,
                cachedTitle = cachedTitle,
                connectorSelection = selectedConnectorSelection,
                attributionSourceId = attributionSourceId,
                attributedAgentType = attribution?.getAttributedAgentType(),
                attributedAccountId = attribution?.getAttributedAccountId(),
                attributedSpaceKey = attribution?.getAttributedSpaceKey(),
                attributedSpaceEpoch = attribution?.getAttributedSpaceEpoch(),
            )
        )
        // Only attributed submissions are kept on the view model.
        if (attribution != null) {
            pendingFirstTurn = submission
        }
        // The attribution source is used once, so later turns are not attributed to the same
        // source.
        attributionSourceId = null
        onAccepted()
        setDraftText(submission.temporaryIdValue)
        // The real conversation id is not known yet, so the current id is cleared and history and
        // store observation follow the temporary id.
        _conversationId.value = ""
        observeHistoryLoading(submission.temporaryIdValue)
        startStoreObservation()
        title.value = ChatTitles.fromContent(content)
        errorMessage.value = submission.getClientIdValue()
        // Completion runs asynchronously; the caller has already been told the submission was
        // accepted.
        coroutineScope.launch {
            finishPendingFirstTurn(submission, attribution, content, workDirectory)
        }
    }

    fun getPlaybackCid(): String? {
        return playbackController.findActiveRenderKey()
    }

    fun isGatewayReady(): Boolean {
        return pcDeviceGateway.isReady()
    }

    fun refreshSkillsForPanel() {
        if (agentId.isEmpty()) {
            return
        }
        coroutineScope.launch {
            sessionGateway.refreshSkills(linkType, lastContent)
        }
    }

    fun renderPendingRounds() {
        playbackController.collectExpiredRounds().forEach(::publishStreamingRound)
    }

    private val _conversationId = MutableStateFlow<String>("")
    var conversationId: String = ""

    private var mainThreadRunner: ((() -> Unit) -> Boolean)? = null
    private var agentId: String = ""
    private var isAgent: Boolean = false

    private var emptyHintRuntime: Boolean = false

    fun getAgentId(): String {
        return agentId
    }

    fun findCurrentAgent(): AgentVO? {
        val lastAgent = sessionGateway.getLastAgentSnapshot(linkType) ?: return null
        // A snapshot that belongs to a different agent is treated as no current agent.
        if (lastAgent.id != agentId) {
            return null
        }
        return lastAgent.toAgentVO()
    }

    fun bindClient(clientId: String) {
        // The link type is captured here so the acknowledgement is handled with the link type in
        // effect at bind time, even if linkType changes later.
        val current = linkType
        // The last agent is looked up only when no agent is bound yet; otherwise null is passed.
        val rawAgentId = if (agentId.isBlank()) {
            sessionGateway.findLastAgentId(current)
        } else {
            null
        }
        sessionGateway.registerClientListener(
            linkType = current,
            clientId = clientId,
            onSuccess = { ack -> onFieldCompletionAck(current, rawAgentId, ack) },
            onFailure = ::onFieldCompletionFailed
        )
    }

    fun buildRoundList(): List<RoundSummary> {
        val cid = conversationId
        if (cid.isEmpty()) {
            return emptyList()
        }
        // Newest round first. An empty conversation id gives an empty list without touching the
        // store.
        return RoundSummaries.fromMessages(MessageStore.getMessages(cid)).sortedByDescending { it.timestamp }
    }

    private var lastUpdateTime: Long = 0

    var cachedMessages: List<ChatMessage> = emptyList()

    fun loadConversationHistory() {
        val cid = conversationId
        if (cid.isEmpty()) return
        // Pagination is turned off before paging is reset, so an older-page load cannot start
        // against stale paging state. postValue lets this be called off the main thread.
        canLoadHistory = false
        paginationLoading.postValue(false)
        ConversationRepository.resetPaging(currentConversationId())
        ConversationRepository.loadCached(currentConversationId()) { total ->
            onCachedLoaded(total)
        }
    }

    private val eventChannel = SessionEventChannel<SessionEvent>()

    private val coroutineScope: CoroutineScope

    private val shareCoordinator: ChatShareCoordinator

    private var pendingFirstTurn: PendingFirstTurnCoordinator.Submission? = null

    private var loadJob: Job? = null

    /**
     * Created on first access, not when the view model is built.
     */
    val artifactRepository: ArtifactFileRepository by lazy {
        ArtifactFileRepository()
    }

    companion object {
        const val PLUGIN_ROUTE_LOG_TAG = "AccioWork-PluginRoute"
    }

}
