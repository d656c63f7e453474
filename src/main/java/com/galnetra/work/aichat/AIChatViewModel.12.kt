package com.galnetra.work.aichat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.galnetra.android.app.R
import com.galnetra.work.aichat.model.PreviousPageRoundsUpdate
import com.galnetra.work.aichat.route.AIChatRoute
import com.galnetra.work.aichat.share.ChatShareCoordinator
import com.galnetra.work.aichat.track.FifoBoundedSet
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.PendingFirstTurnCoordinator
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.model.Attachment
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.store.ConversationRepository
import com.galnetra.work.sdk.auth.ConnectorSelection
import com.galnetra.work.session.AccioWorkServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.ChatError
import unnamed.ChatLogger
import unnamed.LinkReadinessState
import unnamed.MessageStore
import unnamed.ModelSelectionResolver
import unnamed.ModelVO
import unnamed.PanelState
import unnamed.PendingEvent
import unnamed.PendingEventQueue
import unnamed.RenderTracker
import unnamed.RoundTracker
import unnamed.WorkspacePathParser
import java.util.concurrent.CancellationException

class AIChatViewModel : ViewModel() {

    companion object

    /**
     * Bumped to invalidate catalog updates that are still in flight.
     */
    var contextRevision: Long = 0L
    var catalogJob: Job? = null
    var agent: AgentVO? = null
    var pendingSessionModelId: String? = null
    var storeObserver: Observer<List<ChatMessage>>? = null
    var pendingText: String? = null
    var storeMessages: LiveData<List<ChatMessage>>? = null
    var historyLoaded: Boolean = false
    var cleared: Boolean = false
    /**
     * Compared inside saveConnectorSelection so that stale saves neither apply nor clear the
     * saving flag.
     */
    var connectorRevision: Long = 0L
    var historyRevision: Long = 0L
    var loadJob: Job? = null
    var loading: Boolean = false
    var currentRoute: AIChatRoute? = null
    var pendingFirstTurnCoordinator: PendingFirstTurnCoordinator.Handle? = null
    var pendingModelHydration: Boolean = false
    var renderGeneration: Long = 0L
    val connectorMutex: Mutex = Mutex()
    val connectorSelection: LiveData<ConnectorSelection> = connectorSelectionData
    val roundTracker = RoundTracker()
    val handledIds = HashSet<String>()
    val renderTracker = RenderTracker()
    val previousPageRoundsData = MutableLiveData<PreviousPageRoundsUpdate>()
    val previousPageRounds: LiveData<PreviousPageRoundsUpdate> = previousPageRoundsData
    val isLoadingLive: LiveData<Boolean>
    val busyData: MutableLiveData<Boolean>
    val _loadFailure: MutableLiveData<String?>
    val canSendLive: LiveData<Boolean>
    val panelStateData: MutableLiveData<PanelState>
    val panelState: LiveData<PanelState>
    val chatErrorData: MutableLiveData<ChatError>
    val titleLive: LiveData<String>
    val selectedModel: MutableLiveData<ModelVO>
    val statusText: LiveData<String>
    var conversationId: String
    val activeCidFlow: MutableStateFlow<String>
    var agentId: String
    var agentType: String
    var linkType: RcLinkType
    val trackedIds: FifoBoundedSet<String>
    val uiState: LiveData<ChatUiState>
    val coroutineScope: CoroutineScope
    val lazyDelegate: Lazy<*>
    val agentState: MutableLiveData<AgentVO?>
    val agentInfoLive: LiveData<AgentVO?>
    val toggleState: MutableLiveData<Boolean>
    val subtitleLive: LiveData<String>
    val pendingEvents: PendingEventQueue<PendingEvent>
    val shareCoordinator: ChatShareCoordinator

    fun applyRouteConnector(route: AIChatRoute) {
        // A null or blank model id returns early and leaves the current selection untouched.
        val modelId = route.sessionModelId?.takeIf { it.isNotBlank() } ?: return
        // A model missing from the catalog is built from the route. Its name falls back to the
        // default model's name when the id is the default id, and otherwise to the id itself, so
        // id "m1" with no name gets the name "m1".
        val fallback = sessionGateway().modelCatalog(linkType).value
            .firstOrNull { it.id == modelId }
            ?: ModelVO(
                id = modelId,
                name = route.sessionModelName?.takeIf { it.isNotBlank() }
                    ?: if (modelId == ModelVO.defaultModel().id) ModelVO.defaultModel().name else modelId,
                isDefault = modelId == ModelVO.defaultModel().id,
            )
        selectedModel.value = ModelSelectionResolver.resolve(
            fallback,
            sessionGateway().modelCatalog(linkType).value,
            linkType,
        )
        // Hydration is only flagged for a non-default model.
        pendingModelHydration = modelId != ModelVO.defaultModel().id
    }

    fun observeUiState(): LiveData<ChatUiState> { return uiState }

    fun observeConnectorState(): StateFlow<LinkReadinessState> = sessionGateway().linkReadiness(linkType)

    fun openRoute(route: AIChatRoute) {
        val cid = route.conversationId.orEmpty()
        // With a conversation id, the hinted model is applied only when it is non-blank. The early
        // return then skips the route connector and the working-dir refresh.
        if (cid.isNotEmpty()) {
            val hinted = AccioWorkServices.featureCoordinator
                .conversations(linkType)
                ?.firstOrNull { it.id == cid }
            val sessionModel = hinted?.sessionModel
            if (!sessionModel.isNullOrBlank()) {
                applyTargetSelection(
                    hinted?.sessionModel,
                    hinted?.sessionModelDisplayName,
                )
            }
            refreshConversationDetail(cid)
            return
        }
        applyRouteConnector(route)
        // The agent is force-refreshed only when the route names no model.
        if (route.sessionModelId.isNullOrBlank()) {
            refreshAgent(force = true)
        }
        refreshWorkingDir()
    }

    fun resolveWorkspacePath(path: String): String {
        return WorkspacePathParser.displayName(
            path,
            agentId,
            AccioWorkRuntime.getString(R.string.work_workspace_default),
        )
    }

    fun getPendingModelId(): String? {
        return pendingSessionModelId
    }

    fun observeMessageAgentCatalog() {
        // Only the collecting job is tracked and cancelled here. The refresh launched below is not
        // tracked.
        catalogJob?.cancel()
        val current = linkType
        // The revision is captured now, so later catalog emissions can be matched against the
        // context that started this collection.
        val revision = contextRevision
        coroutineScope.launch {
            AccioWorkServices.featureCoordinator.refreshAgentCatalog(current)
        }
        catalogJob = coroutineScope.launch {
            sessionGateway().agentCatalogUpdates(current)
                .collect { candidates ->
                    // Drop catalog updates that belong to an older context.
                    if (revision != contextRevision) return@collect
                    applyAgentCandidateSnapshot(candidates)
                }
        }
    }

    fun sendFirstTurn(
        content: String,
        attachments: List<Attachment>,
        skills: List<String>,
        referencedPluginIds: List<String>?,
    ): Boolean {
        val pendingRoute = currentRoute ?: return false
        val submission = pendingFirstTurnCoordinator?.stateFlow()?.value
        // Each of these failures shows the unavailable message. Empty input, checked below,
        // returns false silently.
        if (submission == null || !submission.canSend() || !matchesCurrentRoute(pendingRoute)) {
            _loadFailure.value = AccioWorkRuntime.getString(R.string.work_cloud_agent_unavailable)
            return false
        }
        if (content.isBlank() && attachments.isEmpty()) return false

        // All checks run before any state is cleared, so a rejected send leaves the conversation
        // and draft intact.
        MessageStore.clearConversation(conversationId)
        updateDraft("")
        agentId = ""
        agentType = pendingRoute.workspacePath.orEmpty().trim()
        agent = null
        activeCidFlow.value = ""
        agentState.value = null
        _loadFailure.value = null

        sendMessageInternal(
            content,
            attachments,
            skills,
            referencedPluginIds ?: emptyList(),
            resolveSelectedModel(),
            pendingRoute,
        )
        return true
    }

    fun getTitle(): LiveData<String> {
        return titleLive
    }

    fun observeConversationStore() {
        // Dropping the previous observer first keeps at most one observeForever registration
        // alive. observeForever is not tied to a lifecycle and must be removed explicitly.
        removeChatObserver()
        syncConversationState()
        val cid = currentConversationId()
        // Pending events for this cid are discarded before observing starts.
        pendingEvents.removeWhere { matchesConversation(cid, it) }
        // A blank cid leaves no store observer attached.
        if (cid.isBlank()) {
            return
        }
        ChatLogger.log("AccioWork-ChatFlow", "[CHAT_FLOW][ViewModel] observe_store_start cid=$cid")
        val observer = Observer<List<ChatMessage>> { messages -> onStoreEmission(cid, messages) }
        storeObserver = observer
        val messages = ConversationRepository.observeMessages(cid)
        storeMessages = messages
        messages.observeForever(observer)
        syncConversationState()
    }

    fun reloadConnectors() {
        sessionGateway().refreshConnectors(linkType)
    }

    fun getAgentSelection(): LiveData<AgentVO?> {
        return agentInfoLive
    }

    fun retryConversation() {
        reloadConversation()
    }

    fun getGeneration(): Long {
        return renderGeneration
    }

    fun saveConnectorSelection(value: ConnectorSelection) {
        val cid = conversationId
        val type = linkType
        val revision = connectorRevision
        val contextKey = sessionGateway().contextKey(type)
        coroutineScope.launch {
            connectorMutex.withLock {
                // Skip the save when the link or the connector state moved on meanwhile.
                if (!isSameRemoteLink(cid, this@AIChatViewModel, contextKey, type) || revision != connectorRevision) {
                    return@withLock
                }
                sessionGateway().updateConnectorSelection(type, cid, value)
                    .onSuccess {
                        if (isSameRemoteLink(cid, this@AIChatViewModel, contextKey, type)) {
                            // The saved selection is recorded whenever the link still matches,
                            // even if connectorRevision has moved. The saving flag is cleared only
                            // when the revision is unchanged.
                            savedConnectorSelection = value
                            if (revision == connectorRevision) {
                                savingConnectorSelection = false
                                updateConnectorState()
                            }
                        }
                    }
                    .onFailure { error ->
                        if (error is CancellationException) {
                            throw error
                        }
                        if (isSameRemoteLink(cid, this@AIChatViewModel, contextKey, type) && revision == connectorRevision) {
                            savingConnectorSelection = false
                            // On failure the visible selection rolls back to the last saved one,
                            // but only if nothing newer has taken over.
                            currentConnectorSelection = savedConnectorSelection
                            connectorSelectionData.value = currentConnectorSelection
                            _loadFailure.value = AccioWorkRuntime.errorMessage(error)
                            updateConnectorState()
                        }
                    }
            }
        }
    }
}
