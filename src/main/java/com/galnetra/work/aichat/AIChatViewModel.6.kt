package com.galnetra.work.aichat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.galnetra.work.aichat.model.ChatHistoryPageState
import com.galnetra.work.aichat.model.HistoryRoundsUpdate
import com.galnetra.work.aichat.model.PreviousPageRoundsUpdate
import com.galnetra.work.aichat.model.StreamingRoundUpdate
import com.galnetra.work.aichat.route.AIChatRoute
import com.galnetra.work.aichat.share.ChatShareCoordinator
import com.galnetra.work.aichat.track.FifoBoundedSet
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.PendingFirstTurnCoordinator
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.store.ConversationRepository
import com.galnetra.work.sdk.aichat.store.SkillStore
import com.galnetra.work.sdk.auth.ConnectorSelection
import com.galnetra.work.session.AccioWorkSessionGateway
import com.alibaba.fastjson.JSON
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import unnamed.AppLog
import unnamed.AttachmentState
import unnamed.ChatEvent
import unnamed.EventChannel
import unnamed.FileHelper
import unnamed.ModelCatalog
import unnamed.OptionCatalog
import unnamed.RoundBuffer
import unnamed.SandboxMode

// This part holds the route-driven setup of the chat view model. It applies an incoming
// route, starts the observers and background loads, and refreshes the connector selection for the
// current conversation. Members this part calls and that are declared in other parts:
//   gateway: AccioWorkSessionGateway
//   sendRouteMessage(text: String, attachments: List<*>, ..., pluginIds: List<String>, ...): Boolean
//   getEffectiveAgentId(): String
//   updateConversationId(value: String)
//   isPcOffline(): Boolean
//   getDeviceStatusMessage(): String
//   startRouteChat()
//   loadConversationHistory()
//   observeHistoryLoading(cid: String)
//   observeConversationTitle(cid: String)
//   resolveCurrentAgent()
//   observeBypassSandbox()
//   getConversationId(): String
//   observeConversationOptionCatalog()
//   openRoute(route: AIChatRoute)
//   startCatalogObservation()
//   startStoreObservation()
//   observeModelCatalog()
//   attachObservers()
//   observeSkills()
//   observeVpsActiveCompensation()
//   getSessionGateway(): AccioWorkSessionGateway
//   ChatUiState
class AIChatViewModel : ViewModel() {
    private val connectorSelectionData = MutableLiveData<ConnectorSelection?>()
    private val historyUpdates = MutableLiveData<HistoryRoundsUpdate>()
    val historyRounds: LiveData<HistoryRoundsUpdate> = historyUpdates
    private val streamingUpdates = MutableLiveData<StreamingRoundUpdate>()
    val streamingRounds: LiveData<StreamingRoundUpdate> = streamingUpdates
    private var connectorRevision = 0L
    private var connectorReadRevision = 0L
    private var loadJob: Job? = null
    private var streamJob: Job? = null
    private var pendingFirstTurn: PendingFirstTurnCoordinator.Submission? = null
    private var currentRoute: AIChatRoute? = null
    private var initRevision = 0L

    private val stateMutex = Mutex()

    private var optionsById: Map<String, OptionCatalog.Option> = emptyMap()
    private val roundBuffer = RoundBuffer()
    private val attachmentState = AttachmentState()
    private val previousPageUpdates = MutableLiveData<PreviousPageRoundsUpdate>()

    companion object {
        private const val TAG = "AccioWork-AIChatStream"
    }

    // Current agent info
    private var agent: AgentVO? = null

    private val optionState: MutableLiveData<ChatUiState?>
    private var pendingConversationId: String? = null
    private var entryPrompt: String? = null
    private var preferredAgentId: String? = null
    private var entrySource: String? = null
    private var entryScene: String? = null
    private var routeDeviceId: String? = null

    private val historyLoading: MutableLiveData<Boolean>
    private val historyPageState: MutableLiveData<ChatHistoryPageState>
    private var messagesObserver: Observer<List<ChatMessage>>? = null
    private var messagesSource: LiveData<List<ChatMessage>>? = null
    private val errorMessage: MutableLiveData<String>
    private var pendingRequest: Deferred<Result<Unit>>? = null
    private val emptyStateData: MutableLiveData<Boolean>
    private val emptyState: LiveData<Boolean>
    private val lastActiveTime: LiveData<Long>
    private val conversationTitle: MutableLiveData<String>
    private val sandboxModeData: MutableLiveData<SandboxMode>
    private val sandboxMode: LiveData<SandboxMode>
    private val skills: MutableLiveData<List<SkillStore.Skill>>
    private val modelCatalog: LiveData<ModelCatalog>
    private val fileHelper: FileHelper

    private val connectorsReady: MutableLiveData<Boolean>

    // Selection carried by the route and the one read back for the conversation
    private var connectorSelection: ConnectorSelection? = null
    private var selectedConnector: ConnectorSelection? = null
    private var connectorSelectionEdited = false
    private var connectorSelectionLoaded = false

    private var resumeStreamId: String? = null
    private var shouldResumeStream = false
    private var streamResumed = false

    private var conversationId: String
    private var isDraftConversation = false
    private var isNewChatSession = false
    private val conversationIdFlow: MutableStateFlow<String>
    private val deviceIdFlow: MutableStateFlow<String>
    private var deviceId: String
    private var routeTitle: String
    private var linkType: RcLinkType
    private val trackedIds: FifoBoundedSet<String>
    private val workScope: CoroutineScope
    private val gatewayLazy: Lazy<AccioWorkSessionGateway>
    private val statusText: LiveData<String>
    private val chatEvents: EventChannel<ChatEvent>
    private val shareCoordinator: ChatShareCoordinator

    /**
     * Resets per-route state, relaunches the link-type collectors and dispatches on the route
     * mode. Assignment order matters, because several checks read fields before they are
     * overwritten.
     */
    fun init(route: AIChatRoute) {
        // The same pending first turn is already being handled
        if (pendingFirstTurn != null && route.pendingTurnId != null &&
            currentRoute?.pendingTurnId == route.pendingTurnId
        ) {
            // Returns before any state is touched, so a repeated route with the same pending turn
            // id keeps the running first turn and its jobs.
            return
        }
        initRevision += 1L
        pendingRequest?.cancel()
        pendingRequest = null
        // Compares against the previous route's link type, since linkType is only reassigned
        // further down. Attachments are therefore cleared only when the link type changes.
        if (linkType != route.linkType) {
            attachmentState.reset()
        }
        routeDeviceId = route.deviceId
        connectorSelection = route.connectorSelection
        resumeStreamId = route.resumeStreamId
        shouldResumeStream = route.resumeStreamId != null
        streamResumed = false
        connectorSelectionEdited = false
        // Bumping the revision makes any connector fetch still in flight for the previous route
        // discard its answer.
        connectorRevision += 1L
        selectedConnector = null
        // With no conversation id there is nothing to read back, so the selection counts as loaded
        // at once.
        connectorSelectionLoaded = route.conversationId.isNullOrBlank()
        // Only routes carrying a first turn are kept. This drives the early return above and the
        // startRouteChat branch below.
        currentRoute = if (route.firstTurn != null) route else null
        entrySource = route.entrySource
        entryScene = route.entryScene
        updateConversationId(route.conversationId ?: "")
        isDraftConversation = conversationId.isEmpty()
        conversationIdFlow.value = conversationId
        deviceId = route.deviceId ?: ""
        deviceIdFlow.value = deviceId
        routeTitle = (route.title ?: "").trim()
        linkType = route.linkType
        resolveCurrentAgent()
        // Cancels the collectors from an earlier init so that repeated calls never leave two
        // collectors on the gateway.
        loadJob?.cancel()
        streamJob?.cancel()
        loadJob = workScope.launch {
            gateway.connectionEvents(linkType).collect {
                refreshConnectorSelection()
            }
        }
        streamJob = workScope.launch {
            gateway.sessionEvents(linkType).collect {
                if (isPcOffline()) {
                    errorMessage.value = getDeviceStatusMessage()
                }
            }
        }
        agent = route.agent
        // A blank or whitespace-only preferred agent id becomes null.
        preferredAgentId = route.preferredAgentId?.trim()?.takeIf { it.isNotEmpty() }
        entryPrompt = ChatEntryPreset.of(route.presetKey).prompt
        isNewChatSession = conversationId.isEmpty()
        // Cleared to null when the preset has no prompt, so an earlier route's prompt does not
        // linger.
        optionState.value = entryPrompt?.let { ChatUiState(it, null, false) }
        observeHistoryLoading(getConversationId())
        observeConversationTitle(getConversationId())
        if (route.mode == AIChatRoute.Mode.HISTORY && getConversationId().isNotEmpty()) {
            ConversationRepository.prefetchHistory(getConversationId())
        }
        ConversationRepository.setActiveConversation(getConversationId())
        observeBypassSandbox()
        if (conversationId.isNotEmpty()) {
            observeConversationOptionCatalog()
        }
        // Plugin preparation here is skipped when the route carries a first turn.
        if (currentRoute == null && route.referencedPluginIds.isNotEmpty()) {
            AppLog.d(
                "AccioWork-PluginRoute",
                "init: route.referencedPluginIds=${route.referencedPluginIds} linkType=$linkType",
            )
            workScope.launch {
                gateway.preparePlugins(linkType, getEffectiveAgentId(), route.referencedPluginIds)
            }
        }
        if (deviceId.isNotEmpty()) {
            getSessionGateway().selectDevice(linkType, deviceId)
        }
        startCatalogObservation()
        startStoreObservation()
        openRoute(route)
        observeModelCatalog()
        attachObservers()
        observeSkills()
        observeVpsActiveCompensation()
        if (linkType == RcLinkType.PC) {
            AccioWorkRuntime.ensurePcConnection()
        }
        workScope.launch {
            gateway.syncDeviceState(linkType, deviceId)
        }
        if (isPcOffline()) {
            errorMessage.value = getDeviceStatusMessage()
        }
        // First-turn routes return here, so neither history loading nor the initial message send
        // runs for them.
        if (currentRoute != null) {
            startRouteChat()
            return
        }
        when (route.mode) {
            AIChatRoute.Mode.HISTORY -> loadConversationHistory()
            AIChatRoute.Mode.NEW_CHAT -> {
                val text = route.initialMessage ?: ""
                // Nothing is sent when both the text and the attachments are empty.
                if (text.isNotEmpty() || route.attachments.isNotEmpty()) {
                    sendRouteMessage(text, route.attachments, pluginIds = route.referencedPluginIds)
                }
            }
            AIChatRoute.Mode.EMPTY -> {
                // With a device id the empty state is never raised; only connectorsReady is set.
                if (deviceId.isNotEmpty()) {
                    connectorsReady.value = true
                    return
                }
                emptyStateData.value = true
            }
        }
    }

    /**
     * Reads the saved connector selection for the conversation. This runs only for ids starting
     * with "CID-" and only while the user has not edited the selection.
     */
    fun refreshConnectorSelection() {
        val cid = conversationId
        if (cid.startsWith("CID-") && !connectorSelectionEdited) {
            val type = linkType
            val revision = connectorRevision
            // Each call takes a new read revision, so only the most recent fetch may apply its
            // result.
            val readRevision = ++connectorReadRevision
            workScope.launch {
                gateway.fetchConversationConnector(type, cid)
                    .onSuccess { response ->
                        // Drop the answer if the conversation or selection changed meanwhile
                        if (cid == conversationId && type == linkType && !connectorSelectionEdited &&
                            revision == connectorRevision && readRevision == connectorReadRevision
                        ) {
                            // A missing data or result leaves every selection field unchanged,
                            // including connectorSelectionLoaded.
                            val result = response.data?.result ?: return@onSuccess
                            // The round trip through a JSON string turns the result into a
                            // JSONObject whatever its runtime type.
                            val json = JSON.parseObject(JSON.toJSONString(result)) ?: return@onSuccess
                            // A missing "connectorSelection" key yields null. That null clears
                            // both the route selection and the read-back selection.
                            val selection = json.getJSONObject("connectorSelection")?.let {
                                ConnectorSelection.fromJson(it)
                            }
                            connectorSelection = selection
                            selectedConnector = selection
                            connectorSelectionLoaded = true
                            connectorSelectionData.value = selection
                        }
                    }
                    .onFailure { error ->
                        if (error is CancellationException) {
                            // Cancellation is rethrown rather than logged so that cancelling the
                            // job still stops the coroutine.
                            throw error
                        }
                        // Only the exception class name is logged, not its message.
                        AppLog.e(TAG, "Conversation account selection refresh failed: ${error.javaClass.simpleName}")
                    }
            }
        }
    }
}
