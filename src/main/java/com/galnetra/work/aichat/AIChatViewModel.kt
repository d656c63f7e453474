/*
 * Drives one chat screen. init takes an incoming AIChatRoute and records the conversation id, link
 * type, agent, model and connector selection it carries. The message lists held by MessageStore
 * and ConversationRepository are turned into ChatRound lists, which are published as versioned
 * history and streaming LiveData updates through a ChatPlaybackController. A send takes one of
 * several paths: an existing conversation is continued directly, a VPS new chat goes through the
 * pending first-turn coordinator, and a PC new chat stores the user message under a temporary
 * "pending-" id until a server id arrives. Asynchronous replies are checked against captured
 * snapshots of conversationId, linkType, contextRevision and the connector revisions, and a reply
 * whose snapshot no longer matches is dropped. attachObservers registers forever-observers, and
 * onCleared removes them and cancels every coroutine scope the class owns.
 */
package com.galnetra.work.aichat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.galnetra.work.aichat.components.artifacts.ArtifactFileRepository
import com.galnetra.work.aichat.components.typewriter.ChatPlaybackController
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
import com.galnetra.work.sdk.aichat.store.PermissionRequestStore
import com.galnetra.work.sdk.auth.ConnectorSelection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import unnamed.AgentCatalog
import unnamed.BoundedKeyedCache
import unnamed.CacheRecorder
import unnamed.ChatBanner
import unnamed.ChatRoundBuilder
import unnamed.ConversationStateStore
import unnamed.EmissionGate
import unnamed.FileAction
import unnamed.ModelVO
import unnamed.NotificationMap
import unnamed.PermissionPrompt
import unnamed.PluginPrompt
import unnamed.RenderCompleteData
import unnamed.Suggestion
import android.content.SharedPreferences
import com.galnetra.work.aichat.components.artifacts.ArtifactPrefetcher
import com.galnetra.work.aichat.model.ChatRound
import com.galnetra.work.home.WorkAttributionStore
import com.galnetra.work.sdk.aichat.model.Role
import com.galnetra.work.sdk.aichat.model.Status
import com.galnetra.work.sdk.aichat.store.ConversationRepository
import com.galnetra.work.sdk.aichat.store.RequestStore
import com.galnetra.work.sdk.aichat.store.SessionStatusStore
import com.alibaba.android.sourcingbase.SourcingBase
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import unnamed.AgentSessionState
import com.galnetra.work.aichat.components.artifacts.ArtifactExtractor
import unnamed.AttachmentState
import unnamed.AppLog as ChatLog
import unnamed.ChatModelOption
import unnamed.AppLog as ChatStageLog
import unnamed.EmissionGate as ChatStoreEmissionPolicy
import unnamed.FileRequest
import unnamed.MessageListDiff
import unnamed.MessageStore
import unnamed.PendingRequest
import unnamed.PlaybackTracker
import unnamed.PluginItem
import unnamed.RoundsState
import unnamed.StoppedTurnStore
import unnamed.StreamingStateResolver
import com.galnetra.android.app.R
import com.galnetra.work.session.AccioWorkPcDeviceGateway
import com.galnetra.work.session.AccioWorkServices
import kotlinx.coroutines.MainScope
import unnamed.ArtifactRef
import unnamed.ArtifactState
import unnamed.ChatLinkAction
import unnamed.ComposePluginItem
import unnamed.DplLogger
import com.galnetra.work.runtime.AccioWorkRuntime.DetailState as PluginCatalog
import unnamed.RoundTracker
import unnamed.SelectionHistory
import unnamed.SupplierCard
import com.galnetra.work.sdk.aichat.model.Attachment
import com.galnetra.work.session.AccioWorkSessionGateway
import java.util.UUID
import java.util.concurrent.CancellationException
import unnamed.SendChatInput
import unnamed.SkillCatalog
import com.galnetra.work.link.LinkReadinessPhase
import com.galnetra.work.link.LinkReason
import com.galnetra.work.session.SessionTracer
import kotlinx.coroutines.flow.first
import unnamed.AppLog
import unnamed.ChatNavigationEvent
import unnamed.ChatPanelState
import unnamed.ConnectorOption
import unnamed.ConversationTracker
import unnamed.MessageStore as MessageCache
import unnamed.TraceReporter
import unnamed.WorkspacePathResolver
import unnamed.Skill
import com.alibaba.fastjson.JSON
import unnamed.ChatEvent
import unnamed.EventChannel
import unnamed.FileHelper
import unnamed.ModelCatalog
import unnamed.OptionCatalog
import unnamed.RoundBuffer
import unnamed.SandboxMode
import unnamed.StoppedTurnStore as StoppedTurnsStore
import unnamed.AppLog as TraceHelper
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import unnamed.AccountSession
import unnamed.AnalyticsReporter
import unnamed.AppSpaceManager
import unnamed.ConversationOptionsCache
import com.galnetra.work.session.PendingReferenceStore
import java.util.HashSet
import unnamed.AccountSession as AccountContext
import unnamed.ChatStateStore
import unnamed.ChatTitleFormatter as ChatTitles
import unnamed.EmptyStateDecider
import unnamed.Logger2
import unnamed.ModelVO as ModelOption
import unnamed.RoundSummaries
import unnamed.RoundSummary
import android.content.Context
import com.galnetra.work.connectors.DraftStore
import com.galnetra.work.sdk.aichat.history.LoadHistoryCallback
import com.galnetra.work.sdk.aichat.store.SessionStatusStore as StreamingStatusStore
import unnamed.ActionChannel
import unnamed.AgentModels
import unnamed.CatalogItem
import unnamed.ChatAction
import unnamed.AccountMembershipCache as ModelResolver
import unnamed.RenderState
import unnamed.StreamingTracker
import com.galnetra.work.sdk.agentinstall.AccioWorkConversationOption
import unnamed.GalleryLauncher
import unnamed.AccountMembershipCache as ModelSelectionResolver
import unnamed.TempConversationState
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.withLock
import unnamed.ChatError
import unnamed.AppLog as ChatLogger
import unnamed.LinkReadinessState
import unnamed.PanelState
import unnamed.PendingEvent
import com.galnetra.work.aichat.AIChatViewModel.ConversationOptionBadge as ChatUiState
import unnamed.PendingEventQueue
import unnamed.RenderTracker
import unnamed.WorkspacePathParser
import androidx.lifecycle.map
import androidx.lifecycle.distinctUntilChanged
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import unnamed.AccountMembershipCache
import unnamed.ArtifactUrlResolver
import unnamed.AttachmentManager
import unnamed.ChatRoundAgentInfo
import unnamed.ChatRoundBuildContext
import unnamed.MarkdownImageSource
import com.galnetra.work.aichat.components.markdown.items.image.ImageSource
import unnamed.SessionHolderState
import unnamed.SourcingSelectionKey
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import kotlinx.coroutines.delay
import unnamed.ChatDisplayMapper
import unnamed.SourcingSelectionStore
import unnamed.WsFrameDispatcher
import unnamed.ChatRoundState
import unnamed.ChatUiEvent
import unnamed.CreateConversationInput
import unnamed.ChatTitleFormatter as TitleFormatter
import unnamed.UiEventChannel
import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.aichat.model.ItemContext
import com.galnetra.work.sdk.aichat.model.UserFeedback
import java.util.Locale
import unnamed.ArtifactCardItem
import unnamed.ChatFeedbackUtil
import unnamed.EventEmitter
import unnamed.FileTypeRegistry
import unnamed.MarkdownLinkHandler
import unnamed.MessageToolbarItem
import unnamed.ProductCardData
import unnamed.ReasoningItem
import unnamed.RcPcDeviceChecks

/**
 * Most screen state comes in pairs: a private MutableLiveData and a public LiveData view of the
 * same object, so a write to one is seen through the other. Coroutine work runs on five scopes
 * (uiScope, scope, chatScope, workScope and coroutineScope), all bound to the main dispatcher and
 * all cancelled in onCleared. This means suspend callbacks resume on the main thread and may write
 * LiveData values directly.
 */
class AIChatViewModel : ViewModel() {
    companion object {
        const val STREAM_LOG_TAG = "AccioWork-AIChatStream"
        const val PLUGIN_ROUTE_LOG_TAG = "AccioWork-PluginRoute"
        const val CHAT_FLOW_LOG_TAG = "AccioWork-ChatFlow"
        /**
         * History requests in this class pass the page size 50 directly. loadPreviousPage computes
         * its offset as loadedPageCount * 50, so after one loaded page the next request starts at
         * offset 50.
         */
        const val PAGE_SIZE = 50
    
        /**
         * Marks a submit as accepted through the shared BooleanRef before anything can fail, then
         * tries to persist the conversation title. A failing persist is caught by runCatching and
         * only logged as a warning. The accepted flag stays set, so a caller that reads it still
         * treats the submit as accepted.
         */
        private fun onSubmitAccepted(
            accepted: Ref.BooleanRef,
            store: WorkAttributionStore,
            conversationId: String,
            clientId: String,
            title: String,
            route: AIChatRoute,
            query: String
        ) {
            accepted.element = true
            if (runCatching { ConversationRepository.persistTitle(conversationId, title) }.isFailure) {
                ChatStageLog.warn("chat_complete", "result=persist_failed accepted=true")
            }
            ChatStageLog.info(
                "chat_submit",
                "result=accepted agentType=" + route.agentType + " queryLength=" + query.length
            )
        }
        /** Key used to tell pending requests apart; falls back to the sequence when no request id exists. */
        private fun requestKey(request: PendingRequest): String {
            val requestId = request.requestId
            if (requestId == null) {
                // Example: a request with no id and sequence 7 yields the key "no-req-7". A
                // request that has an id uses that id unchanged, so real ids and fallback keys are
                // kept in one key space.
                return "no-req-" + request.sequence
            }
            return requestId
        }
        private fun createStoppedTurnStore(): StoppedTurnStore {
            // Stopped-turn records live in a private preferences file (mode 0 is
            // Context.MODE_PRIVATE). Because the records are on disk rather than in this object,
            // they persist across view model instances and process restarts. Each StoppedTurnStore
            // built here reads the same file.
            val sharedPreferences: SharedPreferences = SourcingBase.getInstance().applicationContext
                .getSharedPreferences("accio_work_user_stopped_turns", 0)
            return StoppedTurnStore(sharedPreferences)
        }
        /**
         * Reads the message snapshot the store holds for the cid at the moment of the call.
         * ArtifactPrefetcher and buildArtifactList both go through this function, so both see the
         * same artifact list for the same snapshot.
         */
        private fun extractArtifacts(cid: String) =
            ArtifactExtractor.extract(MessageStore.getMessages(cid))
        private fun isRequestFor(cid: String, request: PendingRequest): Boolean {
            return request.conversationId == cid
        }
    
        private const val TAG = "AccioWork-AIChatStream"
    
    }
    private var loadedCount = 0
    private var lastErrorMessage: String? = null
    private var historyLoaded = false
    private var lastStreamEventAt = 0L
    private var firstTurnDeferred: Deferred<Result<Unit>>? = null
    private var agentJob: Job? = null
    private var currentAgent: AgentVO? = null
    private var currentAgentId: String? = null
    @Volatile
    private var isSending = false
    private var retryCount = 0
    private var hasPendingFirstTurn = false
    private var lastTempCid: String? = null
    private var lastClientId: String? = null
    private var pollJob: Job? = null
    private var pendingContent: String? = null
    private var pendingPluginId: String? = null
    private var messagesObserver: Observer<List<ChatMessage>>? = null
    private var conversationTitle: String? = null
    private var messagesSource: LiveData<List<ChatMessage>>? = null
    private var pendingTempCid: String? = null
    private var isCleared = false
    private var lastErrorCode: String? = null
    private var selectedConnectorSelection: ConnectorSelection? = null
    private var isRestoring = false
    private var isStreamActive = false
    private var pendingCid: String? = null
    private var isPaused = false
    private var hasShownIntro = false
    private var sendInterceptor: ((() -> Unit) -> Boolean)? = null
    private var streamStartTime = 0L
    private var lastSendTime = 0L
    private var lastConnectorSelection: ConnectorSelection? = null
    private var loadJob: Job? = null
    private var streamJob: Job? = null
    private var connectorsSource: LiveData<Boolean>? = null
    private var isHistoryExhausted = false
    private var lastConnectorsEnabled = false
    private var currentRoute: AIChatRoute? = null
    private var titleSource: LiveData<String>? = null
    private var pendingFirstTurn: PendingFirstTurnCoordinator.Submission? = null
    private var historyRequested = false
    private var lastLoadTime = 0L
    private val inputFocusRequest = MutableLiveData<Boolean>()
    private val stateMutex = Mutex()
    private val connectorSelectionState = MutableLiveData<ConnectorSelection>()
    @get:JvmName("connectorSelectionLive")
    val connectorSelection: LiveData<ConnectorSelection> = connectorSelectionState
    private val historyUpdates = MutableLiveData<HistoryRoundsUpdate>()
    val historyRounds: LiveData<HistoryRoundsUpdate> = historyUpdates
    private val streamingUpdates = MutableLiveData<StreamingRoundUpdate>()
    val streamingRounds: LiveData<StreamingRoundUpdate> = streamingUpdates
    /**
     * A single controller decides when rounds are released for display. History and streaming
     * publishing both pass rounds through it. syncPlayback, renderPlayback and the sending
     * observer drain the rounds it has completed. onCleared, publishClearUi and setCurrentAgent
     * reset it.
     */
    private val playbackController = ChatPlaybackController()
    /**
     * Holds the round states from the last buildRoundsFromMessages call, keyed by round id.
     * onRenderComplete, isPendingStream and createRoundPayload look rounds up here, so their
     * answers follow the most recently built message list rather than the store's latest list.
     */
    private var agentCache: Map<String, AgentCatalog.Entry> = emptyMap()
    /**
     * Resolved on first use through createChatGateway, which returns the shared session gateway
     * from AccioWorkServices. The 7-argument sendMessage sends through it.
     */
    private val deferredGateway by lazy { createChatGateway() }
    private val consumedTempCids = HashSet<String>()
    /**
     * Holds round ids that buildRoundsFromMessages saw as the last round during a send without
     * that round being the active streaming one. createRoundPayload returns null for any id in
     * this set, so no render-complete payload is built for those rounds.
     */
    private val dismissedRoundIds = HashSet<String>()
    private val pendingGuestBuffer = ChatRoundBuilder()
    private val emissionDecider = EmissionGate()
    private val notificationMap = NotificationMap()
    private val previousPageUpdates = MutableLiveData<PreviousPageRoundsUpdate>()
    val previousPageRounds: LiveData<PreviousPageRoundsUpdate> = previousPageUpdates
    private val isLoading2 = MutableLiveData(false)
    val loadingState: LiveData<Boolean> = isLoading2
    private val isStreaming2 = MutableLiveData(true)
    val canSend: LiveData<Boolean> = isStreaming2
    private val hasToken = MutableLiveData(false)
    val connectorsReady: LiveData<Boolean> = hasToken
    private val historyPageStateData = MutableLiveData<ChatHistoryPageState>()
    val historyPageState: LiveData<ChatHistoryPageState> = historyPageStateData
    private val noticeText = MutableLiveData<String>()
    val noticeTextLive: LiveData<String> = noticeText
    private val loadingMore = MutableLiveData(false)
    val isLoadingMore: LiveData<Boolean> = loadingMore
    private val lastUpdatedAt = MutableLiveData<Long>()
    val lastUpdatedAtLive: LiveData<Long> = lastUpdatedAt
    private val inputDraft = MutableLiveData<String>()
    val inputDraftLive: LiveData<String> = inputDraft
    private val permissionPrompt = MutableLiveData<PermissionPrompt?>(null)
    val permissionPromptLive: LiveData<PermissionPrompt?> = permissionPrompt
    private val otherConversationRequests =
        MutableLiveData<List<PermissionRequestStore.PermissionRequest>>(emptyList())
    val otherConversationRequestsLive: LiveData<List<PermissionRequestStore.PermissionRequest>> = otherConversationRequests
    private val localFileState = MutableLiveData<FileAction>()
    val fileRequestLive: LiveData<FileAction> = localFileState
    private val pluginPrompt = MutableLiveData<PluginPrompt>()
    val pluginPromptLive: LiveData<PluginPrompt> = pluginPrompt
    /**
     * Starts false. Until something sets it to true, a permission request for the current
     * conversation is also recorded as pending in ConversationStateStore by
     * permissionRequestsObserver.
     */
    private val foregroundState = MediatorLiveData<Boolean>().apply { value = false }
    val isForegroundLive: LiveData<Boolean> = foregroundState
    private val cacheRecorder = CacheRecorder<RoundsState>()
    private val titleMediator = MediatorLiveData<String>()
    @get:JvmName("titleLiveData")
    val titleLive: LiveData<String> = titleMediator
    private val selectedModelState = MutableLiveData(ModelVO.DEFAULT)
    /**
     * Starts at ModelVO.DEFAULT. resolveModel, applySelectedModel, applyRouteConnector,
     * refreshAgent, selectModel and the model catalog collector all write this value, and the last
     * write wins.
     */
    val selectedModel: MutableLiveData<ModelVO> = selectedModelState
    private val inputHint = MutableLiveData<String>()
    val inputHintLive: LiveData<String> = inputHint
    private val connectorsEnabledState = MutableLiveData(true)
    val connectorsEnabled: LiveData<Boolean> = connectorsEnabledState
    private val suggestionsState = MutableLiveData<List<Suggestion>>()
    val suggestions: LiveData<List<Suggestion>> = suggestionsState
    /**
     * isActiveConversation, the artifact prefetch on playback end, and the round checks in
     * buildRoundsFromMessages and createRoundPayload compare against this id.
     */
    private var activeConversationId = ""
    /**
     * Mirrors the conversation id for flow consumers. pluginScopeKey, setPluginBinding,
     * initPluginState and observeReferencedPluginIds read this flow. init, applyConversationId and
     * the PC pending-send reset write it.
     */
    val conversationIdFlow = MutableStateFlow("")
    /**
     * Combined with conversationIdFlow in observeReferencedPluginIds. It is written with the agent
     * id reported in onFieldsCompleted and cleared in sendFirstTurn.
     */
    val activeCidFlow = MutableStateFlow("")
    private var remoteRoot = ""
    private var remoteCid = ""
    private var remoteLinkType = RcLinkType.PC
    /**
     * Bounded set with 200 entries, evicted in insertion order. stopStreaming adds the stopped
     * conversation id through rememberConversation, and the 7-argument sendMessage removes it
     * again. isSeenConversation removes the id and reports whether it was present, so a stop is
     * reported once.
     */
    private val recentClientIds = FifoBoundedSet<String>(200)
    private val pendingEvent = MutableLiveData<ChatEvent?>(null)
    val pendingEventLive: LiveData<ChatEvent?> = pendingEvent
    private var lastSdkMessages: List<ChatMessage> = emptyList()
    /**
     * The SupervisorJob keeps one failing child from cancelling its siblings. Main.immediate runs
     * a launch synchronously when it is already on the main thread. The share coordinator runs its
     * work on this scope.
     */
    private val uiScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val artifactFileRepository: ArtifactFileRepository by lazy { createArtifactFiles() }
    private val artifactPrefetcher by lazy { createArtifactPrefetcher() }
    private val agentState = MutableLiveData<AgentVO?>(null)
    val agentInfoLive: LiveData<AgentVO?> = agentState
    private val shareInProgress = MutableLiveData(false)
    val shareInProgressLive: LiveData<Boolean> = shareInProgress
    private val scrollTargetId = MutableLiveData<String>()
    val scrollTargetIdLive: LiveData<String> = scrollTargetId
    private val bannerState = MutableLiveData<ChatBanner>()
    val bannerStateLive: LiveData<ChatBanner> = bannerState
    /**
     * Keeps render-complete payloads under the key built by renderCompleteKey. That key is
     * "request:<requestId>" when a request id is present, otherwise "fallback:<cid>:<messageId>".
     */
    private val eventChannel = BoundedKeyedCache<RenderCompleteData> { renderCompleteKey(it) }
    /**
     * 当前会话的首个权限请求转为弹窗状态；其余已知会话的请求单独下发。
     */
    private val permissionRequestsObserver = Observer<List<PermissionRequestStore.PermissionRequest>> { requests ->
        val currentRequests = requests.filter { it.conversationId == currentConversationId() }
        // When no request belongs to the current conversation, the prompt value becomes null. Only
        // the first matching request becomes a prompt; later ones wait until the list changes.
        permissionPrompt.postValue(currentRequests.firstOrNull()?.let { PermissionPrompt.from(it) })
        // A request that arrives while foregroundState is not true is also recorded as a pending
        // permission for the current conversation in ConversationStateStore.
        if (currentRequests.isNotEmpty() && isForegroundLive.value != true) {
            ConversationStateStore.setPermissionPending(currentConversationId(), true)
        }
        // Requests for other conversations are forwarded only when their id is non-empty and
        // appears in the runtime's conversation list. Example: conversations A and B are known and
        // A is current. A request for B passes; requests for an unknown C or with an empty id are
        // dropped.
        val knownIds = AccioWorkRuntime.instance.conversationsState().value.map { it.id }.toSet()
        otherConversationRequests.postValue(
            requests.filter {
                it.conversationId != currentConversationId() &&
                    it.conversationId.isNotEmpty() &&
                    it.conversationId in knownIds
            }
        )
    }
    private val connectorsEnabledObserver = Observer<Boolean> { onConnectorsEnabledChanged(it) }
    /**
     * The id and title lambdas are called each time a share runs, not at construction. A share
     * therefore uses the conversation id and title of the moment it starts.
     */
    val shareCoordinator = ChatShareCoordinator(
        uiScope,
        // the chat's conversation id is kept in conversationId (activeConversationId is never set)
        { conversationId },
        this::shareTitle,
        this::shareAgentInfo,
    )

    /**
     * Count and id of the last published round. onStoreMessages compares each new build against
     * them to choose between an in-place streaming update and a full republish. Setting the count
     * to 0 forces the next streaming emission to republish.
     */
    private var lastRoundCount: Int = 0
    private var lastRoundId: String? = null
    /**
     * Captured by sends, detail loads, option-binding checks and catalog collectors. Each compares
     * its captured value with the current one and drops its result when they differ.
     */
    private var contextRevision: Long = 0L
    internal var agent: AgentVO? = null
    private var agentId: String = ""
    private var historyPageIndex: Int = 0
    private var agentResolved: Boolean = false
    private var pendingClientId: String? = null
    private var sendJob: Job? = null
    private var tempConversationId: String? = null
    private var tempClientId: String? = null
    private var pendingConversationId: String? = null
    private var messagesObserved: Boolean = false
    internal var lastSyncTime: Long = 0L
    private var pendingConnectorSelection: ConnectorSelection? = null
    private var streamingSource: LiveData<Boolean>? = null
    private var playbackActive: Boolean = false
    private val _connectorSelectionData: MutableLiveData<ConnectorSelection> = MutableLiveData()
    private val _historyRounds: MutableLiveData<HistoryRoundsUpdate> = MutableLiveData()
    private val playbackTracker: PlaybackTracker = PlaybackTracker()
    private val knownRequestIds: HashSet<String> = HashSet()
    private val knownMessageIds: HashSet<String> = HashSet()
    private val emissionPolicy: ChatStoreEmissionPolicy = ChatStoreEmissionPolicy()
    private val _previousPageRounds: MutableLiveData<PreviousPageRoundsUpdate> = MutableLiveData()
    private val _isLoading: MutableLiveData<Boolean> = MutableLiveData()
    private val _isBusy: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * canLoadMoreHistory reads this value and treats an unset value as true.
     */
    val _hasMoreHistory = MutableLiveData<Boolean>(false)
    /**
     * Gates loadPreviousPage. setStreamingEnabled writes it when the first page arrives, and each
     * previous-page result updates it from the server's has-more flag or the page size.
     */
    val hasMoreHistory = MutableLiveData<Boolean>()
    internal val _historyPageState: MutableLiveData<ChatHistoryPageState> = MutableLiveData()
    private val _errorMessage: MutableLiveData<String> = MutableLiveData()
    /**
     * A getter for errorMessageData, so writes through either name land in the same LiveData that
     * errorMessages() exposes.
     */
    private val errorMessage: MutableLiveData<String> get() = errorMessageData
    private val _isEmptyState: MutableLiveData<Boolean> = MutableLiveData()
    val isEmptyState: LiveData<Boolean> = _isEmptyState
    private val _lastMessageTime: MutableLiveData<Long> = MutableLiveData()
    val lastMessageTime: LiveData<Long> = _lastMessageTime
    private val _workingDir: MutableLiveData<String> = MutableLiveData()
    val workingDir: LiveData<String> = _workingDir
    private val _attachments: MutableLiveData<AttachmentState> = MutableLiveData()
    val attachments: LiveData<AttachmentState> = _attachments
    private val _permissionRequests: MutableLiveData<List<PermissionRequestStore.PermissionRequest>> = MutableLiveData()
    @get:JvmName("permissionRequestsLive")
    val permissionRequests = MutableLiveData<List<PermissionRequestStore.PermissionRequest>>()
    private val _fileRequest: MutableLiveData<FileRequest> = MutableLiveData()
    @get:JvmName("fileRequestState")
    val fileRequest: LiveData<FileRequest> = _fileRequest
    internal val _agentState: MutableLiveData<AgentSessionState> = MutableLiveData()
    private val _isStreaming: MediatorLiveData<Boolean> = MediatorLiveData()
    /**
     * A plain snapshot of the streaming state, set each time bindStreamingState attaches a
     * conversation. onStoreMessages reads it to choose the streaming branch, so it reflects the
     * state when the conversation was bound.
     */
    var isStreaming: Boolean = false
    private val streamingStateResolver: StreamingStateResolver = StreamingStateResolver()
    @get:JvmName("titleState")
    val title: MediatorLiveData<String> = MediatorLiveData()
    private val _selectedModel: MutableLiveData<ChatModelOption> = MutableLiveData()
    private val _isPluginEnabled: MutableLiveData<Boolean> = MutableLiveData()
    private val _pluginList: MutableLiveData<List<PluginItem>> = MutableLiveData()
    private val conversationIdState: MutableStateFlow<String> = MutableStateFlow("")
    private val clientIdState: MutableStateFlow<String> = MutableStateFlow("")
    var clientId: String? = null
    /**
     * Starts as VPS. init overwrites it with the route's link type before any observer or send
     * reads it.
     */
    internal var linkType: RcLinkType = RcLinkType.VPS
    val viewState: LiveData<ViewState> = MutableLiveData()
    private var latestMessages: List<ChatMessage> = emptyList()
    /**
     * Uses Dispatchers.Main without immediate, so a launch started on the main thread runs on a
     * later turn of the main loop, after the calling code has returned.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val _agentLive: MutableLiveData<AgentVO> = MutableLiveData()
    private val _inputDraft: MutableLiveData<String> = MutableLiveData()
    private val _roundsState: MutableLiveData<RoundsState> = MutableLiveData()
    /**
     * Registered through attachObservers on playbackActiveLive. onPlaybackActiveChanged therefore
     * runs only on real changes of the busy state.
     */
    private val playbackObserver: Observer<Boolean> = Observer { onPlaybackActiveChanged(it) }
    private fun onPlaybackActiveChanged(active: Boolean) {
        // The tracker is told about every change before the local flag moves. It receives
        // streamStartTime alongside the new state.
        playbackTracker.onPlaybackChanged(active, streamStartTime)
        val wasActive = playbackActive
        playbackActive = active
        // A true-to-false change means a reply just finished. Artifacts of activeConversationId
        // are then prefetched for the current link type.
        if (wasActive && !active) {
            artifactPrefetcher.prefetch(activeConversationId, linkType)
        }
        // Entering playback with messages present republishes the full list and records its round
        // count and last id. The following store emissions can then update that last round in
        // place.
        if (active && latestMessages.isNotEmpty()) {
            val rounds = buildRounds(latestMessages)
            lastRoundCount = rounds.size
            val round = rounds.lastOrNull()
            lastRoundId = round?.id
            publishRounds(rounds)
            return
        }
        // Leaving playback sets lastRoundCount to 0 and republishes the full list. Even with no
        // messages, a true-to-false change republishes once, so the last streaming round is
        // replaced by its settled form.
        if (!active && (latestMessages.isNotEmpty() || wasActive)) {
            lastRoundCount = 0
            publishRounds(buildRounds(latestMessages))
            // When playback ends, the conversation is dropped from RequestStore if no request is
            // listed for it. Permission requests are then read again for the conversation.
            if (conversationId.length > 0) {
                if (RequestStore.listForConversation(conversationId).isEmpty()) {
                    RequestStore.removeConversation(conversationId)
                }
                PermissionRequestStore.refresh(conversationId)
            }
        }
    }
    /**
     * Field-completion acks come in through a listener registered in bindClient. Launching on
     * scope runs the suspend handler on the main thread.
     */
    private fun onFieldCompletionAck(linkType: RcLinkType, cid: String?, ack: WsFrameDispatcher.CompletedFields) {
        scope.launch {
            handleFieldCompletionAck(linkType, ack, cid)
        }
    }
    /**
     * Runs when ConversationRepository.loadCached, started in loadConversationHistory, reports the
     * number of locally cached messages.
     */
    private fun onCachedMessagesLoaded(count: Int) {
        ChatLog.info(
            "AccioWork-AIChatStream",
            "loadCached \u5b8c\u6210\uff0ccid=" + conversationId + "\uff0c\u5171 " + count +
                    " \u6761\u672c\u5730\u7f13\u5b58"
        )
        // If the store does not hold the conversation yet, it is refreshed before reading, so the
        // snapshot that follows comes from the repository.
        if (!MessageStore.hasConversation(conversationId)) {
            MessageStore.refreshConversation(conversationId)
        }
        val cached = MessageStore.getMessages(conversationId)
        val empty = cached.isEmpty()
        val hasCache = !empty
        publishRounds(buildRounds(cached))
        // Cached rounds are shown at once. With at least one cached message the page state becomes
        // Content; otherwise it stays Loading until the remote page arrives.
        if (!empty) {
            _historyPageState.postValue(ChatHistoryPageState.Content)
        } else {
            _historyPageState.postValue(ChatHistoryPageState.Loading)
        }
        // Requests the first remote page (offset 0, 50 items). RemoteHistoryLoadCallback receives
        // whether a cache was shown, so it can react differently in the two cases.
        ConversationRepository.loadHistory(conversationId, 0, 50, true, RemoteHistoryLoadCallback(this, hasCache))
    }
    /**
     * Moves handling of a field-completion failure onto scope, so it runs on the main thread.
     */
    private fun postFieldCompletionFailure(failure: WsFrameDispatcher.FieldCompletionFailure) {
        scope.launch {
            handleFieldCompletionFailure(failure)
        }
    }
    private fun onSessionBusyChanged(cid: String, busy: Boolean?) {
        // The resolver combines the store's busy flag with SessionStatusStore's status for the
        // cid. A null result leaves _isStreaming unchanged, so only a definite answer changes the
        // published streaming state.
        val streaming = streamingStateResolver.resolve(cid, busy!!, SessionStatusStore.statusOf(cid))
        if (streaming != null) {
            _isStreaming.value = streaming
        }
    }
    /** The first title emission only updates the screen; later ones are also pushed to the sidebar. */
    private fun onTitleChanged(skipSidebarSync: Ref.BooleanRef, cid: String, title: String?) {
        if (!title.isNullOrEmpty()) {
            titleMediator.value = title
            if (skipSidebarSync.element) {
                skipSidebarSync.element = false
                return
            }
            // Only the second and later non-empty titles reach here, and they are written back to
            // the repository under the cid the source was bound to.
            ConversationRepository.persistTitle(cid, title)
        }
    }
    /**
     * The repository gets the application context and this view model's scope. Its coroutines end
     * when onCleared cancels scope.
     */
    private fun createArtifactFiles(): ArtifactFileRepository {
        return ArtifactFileRepository(
            SourcingBase.getInstance().applicationContext,
            { input -> artifactPreview(input) },
            { type, path -> artifactDownload(type, path) },
            scope
        )
    }
    /**
     * The prefetcher receives three functions. It reads artifacts through extractArtifacts, looks
     * up the workspace root through fetchWorkspaceRootForPreview, and asks isActiveConversation
     * whether a cid is still the active one.
     */
    private fun createArtifactPrefetcher(): ArtifactPrefetcher {
        return ArtifactPrefetcher(
            scope,
            artifactFileRepository,
            { cid: String -> extractArtifacts(cid) },
            { cid: String, type: RcLinkType -> fetchWorkspaceRootForPreview(cid, type) },
            { cid: String -> isActiveConversation(cid) }
        )
    }
    private fun isActiveConversation(cid: String): Boolean {
        return cid == activeConversationId
    }
    private fun onStoreMessages(cid: String, messages: List<ChatMessage>) {
        // The policy decides from two flags: whether the incoming list is empty, and whether
        // messages were already shown. It returns IGNORE, CLEAR or a normal emission.
        val decision = emissionPolicy.decideEmission(messages.isEmpty(), latestMessages.isNotEmpty())
        if (decision == ChatStoreEmissionDecision.IGNORE) {
            return
        }
        // CLEAR drops the cached messages, resets the round tracking and publishes an empty round
        // list. The next non-empty emission then starts from a clean state.
        if (decision == ChatStoreEmissionDecision.CLEAR) {
            latestMessages = emptyList()
            lastRoundCount = 0
            lastRoundId = null
            clearRounds()
            ChatLog.info("AccioWork-ChatFlow", "[CHAT_FLOW][ViewModel] store_emit_clear cid=$cid")
            return
        }
        // The diff is taken against the previous list before latestMessages is replaced.
        // hadMessages is captured at the same point and later passed on as the animate flag.
        val needsRebuild = MessageListDiff.requiresRebuild(latestMessages, messages)
        val hadMessages = latestMessages.isNotEmpty()
        latestMessages = messages
        // isStreaming is read before endStreaming can run below, so a failed reply in this
        // emission still takes the streaming branch once.
        val streaming = isStreaming
        val rounds = buildRounds(messages)
        val lastAssistant = messages.lastOrNull { it.role == Role.ASSISTANT }
        // A failed last assistant message ends streaming in the store for the current
        // conversation.
        if (lastAssistant?.status == Status.FAILED) {
            endStreaming(true)
        }
        // Example: lastRoundCount 3 and lastRoundId "r3". A new build of 3 rounds ending in "r3"
        // with no rebuild needed updates "r3" in place. A fourth round "r4" republishes the full
        // list and records 4 and "r4".
        if (streaming) {
            val round = rounds.lastOrNull()
            // Same round still growing: update it in place instead of re-publishing the whole list
            if (round != null && rounds.size == lastRoundCount && round.id == lastRoundId && !needsRebuild) {
                updateLastRound(round, hadMessages)
                return
            }
            lastRoundCount = rounds.size
            lastRoundId = round?.id
            publishRounds(rounds, hadMessages)
            return
        }
        // Outside streaming, every emission republishes the full list without animation and
        // records its count and last id.
        lastRoundCount = rounds.size
        val round = rounds.lastOrNull()
        lastRoundId = round?.id
        publishRounds(rounds)
    }
    private fun isCurrentLink(cid: String, sessionId: String, linkType: RcLinkType): Boolean {
        // A link counts as current only when the cid is activeConversationId and the session id
        // matches the gateway's current session for that link type.
        return cid == activeConversationId && sessionId == sessionGateway.sessionIdFor(linkType)
    }

    private var initialAgent: AgentVO? = null
    private var conversationOptionId: String? = null
    private var optionBindingResolved = false
    private var routeHint: String? = null
    private var connectorChangedByUser = false
    private var autoScrollPaused = false
    private var connectorSelectionVersion = 0L
    private var historyJob: Job? = null
    private var streamingJob: Job? = null
    internal var connectorSelectionSet = false
    private var awaitingFirstTurn = false
    private var historyVersion = 0L
    private val sendMutex = Mutex()
    val connectorSelectionLiveData: LiveData<ConnectorSelection?> get() = connectorSelectionData
    private val dismissedIds = HashSet<String>()
    private val loadingIndicator = MutableLiveData<Boolean>()
    private val toastMessage = MutableLiveData<String>()
    private val pageLoading: LiveData<Boolean> = MutableLiveData()
    internal val errorMessageData = MutableLiveData<String>()
    private val renderComplete: LiveData<RenderCompleteData> = MutableLiveData()
    private val linkAction = MutableLiveData<ChatLinkAction>()
    private val streamingActive: LiveData<Boolean> = _isStreaming
    private val pluginCatalogState: MutableLiveData<PluginCatalog> = MutableLiveData()
    private val inputPrefill = MutableLiveData<String>()
    private val inputPrefillText: LiveData<String> = inputPrefill
    private val panelVisible = MutableLiveData<Boolean>()
    internal var conversationId: String = ""
    private val chatScope: CoroutineScope = MainScope()
    val lazyHelper: Lazy<ArtifactHelper> =
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ArtifactHelper.getInstance()
        }
    private val agentLiveData = MutableLiveData<AgentVO>()
    internal val openArtifactPath = MutableLiveData<String>()
    internal val artifactState = MutableLiveData<ArtifactState>()
    private val modelPicks = mutableListOf<ModelVO>()
    private val modelSelection = SelectionHistory<ModelVO>(modelPicks)
    private lateinit var permissionRequestObserver: Observer<List<PermissionRequestStore.PermissionRequest>>
    fun clearOpenArtifactPath() {
        // Resetting to null clears the last path, so an observer that re-reads the value after
        // handling it does not open the same file again.
        openArtifactPath.value = null
    }
    fun errorMessages(): LiveData<String> {
        return errorMessage
    }
    private fun openImageArtifact(ref: ArtifactRef) {
        // The conversation id and link type are captured before the launch. A later conversation
        // switch does not change the file that is fetched.
        val conversationId = conversationId
        val type = linkType
        if (!artifactRepository.isAvailable()) {
            return
        }
        // A cached local file is published at once. Only a cache miss starts a fetch.
        val cached = artifactRepository.lookupCachedFile(conversationId, ref)
        if (cached != null) {
            openArtifactPath.value = cached
            return
        }
        chatScope.launch {
            // For VPS the request carries the workspace root, which resolveRemoteId looks up
            // through fetchWorkspaceRootForPreview. PC passes an empty root. A null path from the
            // repository publishes nothing.
            val path = artifactRepository.getLocalFile(artifactRepository.createRequest(
            conversationId, type, ref, if (type == RcLinkType.VPS) resolveRemoteId(conversationId, type) else ""))
            if (path != null) {
                openArtifactPath.value = path
            }
        }
    }
    fun askAboutSupplier(supplier: SupplierCard) {
        // Sends a localized prompt with the supplier card attached as a single reference card. It
        // goes through sendMessage(content, refCards), so all of that overload's checks apply.
        sendWithRefCards(
            AccioWorkRuntime.getLocalizedString(R.string.work_supplier_ai_deal),
            listOf(supplier.toMap())
        )
    }
    fun clearArtifactState() {
        artifactState.value = null
    }
    private fun pcDeviceGateway(): AccioWorkPcDeviceGateway {
        return AccioWorkServices.pcDeviceGateway
    }
    // Blocks a send while the conversation's option binding is still unresolved.
    private fun ensureOptionBindingResolved(): Boolean {
        if (conversationId.isNotEmpty()) {
            val optionId = conversationOptionId
            // Example: optionId "opt-1" with optionBindingResolved false. The conversation detail
            // is refreshed, a loading toast is shown and the send is refused. A null or blank
            // optionId, or an empty conversation id, lets the send go on.
            if (optionId != null && !optionId.isBlank() && !optionBindingResolved) {
                refreshConversationBinding(conversationId)
                toastMessage.value = AccioWorkRuntime.getLocalizedString(R.string.work_loading)
                DplLogger.logError(
                    "AccioWork-ChatFlow",
                    "[CHAT_FLOW][ViewModel] send_blocked cid=$conversationId linkType=$linkType" +
                        " errorCode=conversation_option_binding_unresolved"
                )
                return false
            }
        }
        return true
    }
    fun updateConnectorSelection(value: ConnectorSelection?, userInitiated: Boolean) {
        // A repeated value is skipped only after a selection has been set. Before that, even an
        // identical value goes through the user-initiated bookkeeping.
        if (connectorSelectionSet && connectorSelection.value == value) {
            return
        }
        // A user change marks the selection as user-set and bumps connectorSelectionVersion. Calls
        // that are not user-initiated never set these flags.
        if (userInitiated) {
            connectorChangedByUser = true
            connectorSelectionSet = true
            connectorSelectionVersion += 1L
        }
        // Nothing is published until a user has set a selection once. Non-user calls, such as
        // those from conversation detail loading or saved-selection replay, only take effect after
        // that.
        if (connectorSelectionSet) {
            connectorSelectionState.value = value
            // Only a user change on a server conversation ("CID-" prefix) with a non-null value is
            // saved remotely. toList copies the connect ids, so later changes to the caller's list
            // do not alter the saved value.
            if (userInitiated && value != null && conversationId.startsWith("CID-")) {
                val ali1688ConnectIds = value.ali1688ConnectIds
                publishConnectorSelection(value.copy(ali1688ConnectIds = ali1688ConnectIds?.toList()))
            }
        }
    }
    fun clearLinkAction() {
        linkAction.value = null
    }
    fun latestModel(): ModelVO? {
        return modelSelection.latest()
    }
    fun clearErrorMessage() {
        errorMessageData.value = null
    }
    fun renderCompleteEvents(): LiveData<RenderCompleteData> {
        return renderComplete
    }
    fun filterPluginsForAgent(plugins: List<ComposePluginItem>): List<ComposePluginItem> {
        // Uses the agent from agentLiveData or initialAgent only when its id equals the resolved
        // agent id; otherwise the gateway filters with a null agent.
        val currentAgentId = resolvedAgentId()
        val agent = agentLiveData.value?.takeIf { it.id == currentAgentId }
            ?: initialAgent?.takeIf { it.id == currentAgentId }
        return sessionGateway().filterPluginsForAgent(linkType, agent, plugins)
    }
    fun setAutoScrollPaused(value: Boolean) {
        autoScrollPaused = value
    }
    fun firstModel(): ModelVO? {
        return modelSelection.first()
    }
    fun previousPageRoundUpdates(): LiveData<PreviousPageRoundsUpdate> {
        return previousPageRounds
    }
    fun postLoadingIndicator(value: Boolean) {
        loadingIndicator.postValue(value)
    }
    fun resolvedAgentId(): String {
        // An attributed route keeps agentId exactly as set, even when blank. Otherwise a blank
        // agentId falls back to the gateway's agent id for the link, and then to an empty string.
        if (currentRoute != null) {
            return agentId
        }
        return agentId.takeUnless { it.isBlank() }
            ?: sessionGateway().resolveAgentId(linkType)
            ?: ""
    }
    fun roundTracker(): RoundTracker {
        return roundTracker
    }
    fun cachedPlugins(): List<ComposePluginItem> {
        // A link with no runtime state yet yields an empty list.
        return sessionGateway().getRuntimeState(linkType).value?.plugins ?: emptyList()
    }
    fun syncPlayback(foreground: Boolean, preserve: Boolean, enabled: Boolean?) {
        if (enabled != null) {
            // A non-null enabled flag switches playback on or off, and every round the controller
            // releases is emitted as a streaming update.
            for (round in playbackController.setPlaying(enabled)) {
                renderRound(round)
            }
        }
        // Suppression follows foreground and the preserve flag. Rounds released by the change are
        // emitted in the same way.
        for (round in playbackController.setSuppressed(foreground, preserve)) {
            renderRound(round)
        }
        // When the screen comes to the foreground, completed rounds held back meanwhile are
        // published as one history update under the next version number.
        if (foreground) {
            val rounds = playbackController.takeCompletedRounds()
            if (rounds.isNotEmpty()) {
                historyUpdates.value = HistoryRoundsUpdate(++historyVersion, rounds)
            }
        }
    }
    fun pcDeviceName(): String {
        return pcDeviceGateway().getDisplayName()
    }
    fun isResponding(): Boolean {
        // True while the streaming LiveData is set, or while SessionStatusStore still holds an
        // optimistic send for the conversation. The second case covers the gap between sending and
        // the first stream event.
        return streamingActive.value == true || StreamingStatusStore.isOptimistic(currentConversationId())
    }
    fun pluginScopeKey(): String {
        val gateway = sessionGateway()
        val type = linkType
        val currentAgentId = resolvedAgentId()
        val value = conversationIdFlow.value
        // A blank conversation id is passed as null, so a new chat is keyed by link type and agent
        // alone.
        return gateway.buildConversationKey(type, currentAgentId, value.takeUnless { it.isBlank() })
    }
    fun detachMessagesObserver() {
        val observer = messagesObserver
        if (observer != null) {
            // With no observer attached, only the two fields are cleared. Both fields are reset in
            // every case, so the next observeConversationStore starts fresh.
            messagesSource?.removeObserver(observer)
        }
        messagesObserver = null
        messagesSource = null
    }
    private fun routeKey(): String {
        // Resolves the agent type from four candidates (agent id, route hint, the initial agent's
        // type and the current agent's type). A null result becomes an empty string.
        return AIChatRoute.resolveAgentType(
            agentId,
            routeHint,
            initialAgent?.agentType,
            agentLiveData.value?.agentType
        ).orEmpty()
    }
    fun prefetchPluginsForPanel() {
        // The panel first gets the plugin list the runtime already holds. The prefetch then runs
        // in the background on chatScope.
        refreshPluginPanel()
        chatScope.launch {
            sessionGateway().prefetchPlugins(linkType)
        }
    }
    fun setPluginBinding(
        pluginId: String,
        enabled: Boolean,
        onComplete: (Result<List<String>>) -> Unit
    ) {
        // Conversation id, agent id, link and agent key are captured before the launch and
        // compared again after the gateway call.
        val conversationId = conversationIdFlow.value
        val agentId = resolvedAgentId()
        val link = linkType
        val contextKey = sessionGateway().buildAgentKey(link, agentId)
        chatScope.launch {
            val result = sessionGateway().setPluginBinding(
                link,
                agentId,
                pluginId,
                enabled,
                conversationId.takeUnless { it.isBlank() }
            )
            // The result is delivered only when the agent key still matches and either the link is
            // connected or the conversation id is unchanged. Otherwise onComplete is never called.
            if (contextKey == sessionGateway().buildAgentKey(linkType, resolvedAgentId()) &&
                (sessionGateway().isConnected(linkType) || conversationId == conversationIdFlow.value)
            ) {
                onComplete(result)
            }
        }
    }
    private fun deviceUnavailableMessage(): String {
        // An online but unpaired device gets the unpaired message. Every other state, including a
        // missing snapshot, gets the disconnected message.
        if (RcPcDeviceChecks.isOnlineAndUnpaired(pcDeviceGateway().getCurrentDeviceSnapshot())) {
            return AccioWorkRuntime.getLocalizedString(R.string.work_chat_device_unpaired_message)
        }
        return AccioWorkRuntime.getLocalizedString(R.string.work_chat_device_disconnected_message)
    }
    fun pluginCatalog(): LiveData<PluginCatalog> {
        return pluginCatalogState
    }
    fun buildHistoryUpdate(rounds: List<ChatRound>): HistoryRoundsUpdate {
        // Each call takes the next historyVersion. The controller prepares the rounds under the
        // conversation id, with the current streaming flag and animation off.
        return HistoryRoundsUpdate(
            ++historyVersion,
            playbackController.renderRounds(
                playbackSessionKey(),
                rounds,
                streamingActive.value == true,
                false
            )
        )
    }

    private var pendingRequestCount: Int = 0
    private var selectedConversationId: String? = null
    internal var cachedTitle: String? = null
    private var isActive: Boolean = false
    /**
     * The send overloads call this with a continuation. Returning false blocks the send, and the
     * interceptor can run the continuation later to resume it.
     */
    private var mainThreadRunner: ((() -> Unit) -> Boolean)? = null
    private var lastUpdateTime = 0L
    private var clearUiRevision: Long = 0L
    private var skillsById: Map<String, SkillCatalog.Skill> = emptyMap()
    private var isLoading = false
    private val _isEmpty: MutableLiveData<Boolean> = MutableLiveData()
    private val _isSending: MutableLiveData<Boolean> = MutableLiveData()
    val isConnected: LiveData<Boolean> = MutableLiveData()
    val timestamp: MutableLiveData<Long> = MutableLiveData()
    private val _uploadStage: MutableLiveData<String> = MutableLiveData()
    val uploadStage: LiveData<String> = _uploadStage
    internal val _isRefreshing: MutableLiveData<Boolean> = MutableLiveData()
    val agents: LiveData<List<AgentVO>> = MutableLiveData()
    val seenIds: FifoBoundedSet<String> = FifoBoundedSet()
    private val lazyDependency: Lazy<*> = lazy { Unit }
    fun getRetryAction(): ((() -> Unit) -> Boolean)? = mainThreadRunner
    fun setInterceptor(runner: ((() -> Unit) -> Boolean)?) {
        mainThreadRunner = runner
    }
    /**
     * Reads AccioWorkServices.sessionGateway on every call. sessionGateway, sessionGateway() and
     * gateway all delegate here, so they return whatever the service holds at that moment.
     */
    fun getSessionGateway(): AccioWorkSessionGateway = AccioWorkServices.sessionGateway
    @get:JvmName("sessionGatewayValue")
    internal val sessionGateway: AccioWorkSessionGateway get() = getSessionGateway()
    private fun sessionGateway(): AccioWorkSessionGateway = getSessionGateway()
    private val gateway: AccioWorkSessionGateway get() = getSessionGateway()
    /**
     * Continues an existing conversation; sendToConversation and submitMessage lead here. The user
     * message is stored locally and marked streaming before anything asynchronous starts. All
     * later failures turn that message into a failed one through markSendFailed.
     */
    fun sendMessage(
        content: String,
        attachments: List<Attachment>,
        skills: List<String>,
        referencedPluginIds: List<String>,
        refCards: List<Map<String, Any?>>?,
        selectedModel: ModelVO,
        selectedConnectorSelection: ConnectorSelection?,
    ) {
        // Checked before the local user message is inserted.
        if (isPcOffline()) {
            reportUploadStageDefault(content, "environment_not_ready")
            _errorMessage.value = getDeviceStatusMessage()
            return
        }
        // Conversation, link and revision are captured here. The coroutine compares them with the
        // live values after each suspension point.
        val sendingCid = conversationId
        val sendingLink = linkType
        val revision = contextRevision
        // The new client id ties the local user message to the server request and to any later
        // failure marking.
        val clientId = UUID.randomUUID().toString()
        _uploadStage.value = clientId
        // Removes the conversation from the stopped set, so resolveSelectedModel does not report
        // this new turn as user_stopped.
        forgetConversation(sendingCid)

        ConversationRepository.appendUserMessage(
            sendingCid,
            content,
            clientId,
            attachments,
            refCards,
            agentId.takeIf { !it.isBlank() }
        )

        MessageStore.setStreaming(sendingCid, true)
        DplLogger.logInfo("AccioWork-ChatFlow",
            "[CHAT_FLOW][ViewModel] send_start cid=$conversationId linkType=$linkType clientId=$clientId " +
            "contentLen=${content.length} attachments=${attachments.size}")

        scope.launch {
            try {
                val currentUid = AccioWorkServices.accountSession.awaitCurrentAccount().getOrThrow()
                // A detail refresh is awaited when no agent id is known or playback is idle. Its
                // failure becomes an exception through getOrThrow. A blank cid yields no request
                // and skips the wait.
                if (agentId.isBlank() || !isReplaying()) {
                    fetchOptionBinding(sendingCid)?.await()?.getOrThrow()
                }
                // The account token and the captured context are checked after each await.
                // Throwing CancellationException ends the coroutine through the cancellation
                // branch, which marks the message failed without showing an error.
                if (!AccioWorkServices.accountSession.isTokenActive(currentUid) ||
                    revision != contextRevision ||
                    sendingCid != conversationId ||
                    sendingLink != linkType
                ) {
                    throw CancellationException("Conversation changed before sending")
                }

                fun handleStreamError() {
                    handleStreamErrorOrNull(sendingCid, clientId, revision)
                }

                // isSendAllowed checks the option binding again. While it is unresolved, the local
                // message is marked failed without an error message.
                if (!isSendAllowed()) {
                    handleStreamError()
                    return@launch
                }

                // On VPS this suspends until the link is ready. On PC it fails when dispatch is
                // not ready, and the device message has already been shown.
                if (!awaitCanSend()) {
                    handleStreamError()
                    return@launch
                }

                if (!AccioWorkServices.accountSession.isTokenActive(currentUid) ||
                    revision != contextRevision ||
                    sendingCid != conversationId ||
                    sendingLink != linkType
                ) {
                    throw CancellationException("Conversation changed before sending")
                }

                // The agent id is read only after the waits, because the detail refresh above may
                // have filled it.
                val agentIdForSend = agentId.trim()
                if (agentIdForSend.isEmpty()) {
                    onStreamError(
                        sendingCid,
                        clientId,
                        revision,
                        IllegalStateException(AccioWorkRuntime.getLocalizedString(R.string.work_missing_agent_id_error))
                    )
                    DplLogger.logDebug("AccioWork-ChatFlow",
                        "[CHAT_FLOW][ViewModel] send_blocked cid=$conversationId linkType=$linkType errorCode=missing_agent_id")
                    return@launch
                }

                // The local message was stored before the agent id was known. If its agentId
                // differs, it is rewritten in the store and the repository is told.
                val msg = MessageStore.getMessages(sendingCid).firstOrNull { it.clientId == clientId }
                msg?.takeIf { it.agentId != agentIdForSend }?.let {
                    val withAgentId = it.copy(agentId = agentIdForSend)
                    MessageStore.upsertMessage(sendingCid, withAgentId)
                    ConversationRepository.onMessageAppended(sendingCid, withAgentId)
                }

                val ok = deferredGateway.sendChat(
                    SendChatInput(
                        linkType = linkType,
                        agentId = agentIdForSend,
                        content = content,
                        conversationId = sendingCid,
                        attachments = attachments,
                        skills = skills,
                        model = selectedModel.id,
                        referencedPluginIds = referencedPluginIds,
                        clientId = clientId,
                        path = resolveCacheKey().takeIf { !it.isBlank() },
                        refCards = refCards,
                        selectModelName = selectedModel.name,
                        selectModelNameKey = selectedModel.nameKey,
                        connectorSelection = selectedConnectorSelection,
                    )
                )

                DplLogger.logInfo("AccioWork-ChatFlow",
                    "[CHAT_FLOW][ViewModel] send_result cid=$conversationId linkType=$linkType " +
                    "clientId=$clientId sent=$ok agentId=$agentIdForSend")
                // A successful send starts an optimistic streaming state, so isResponding is true
                // before the first stream event. The agent is also saved as the link's last agent.
                if (ok) {
                    selectedConversationId = null
                    SessionStatusStore.beginOptimisticSend(sendingCid)
                    selectAgent(agentIdForSend)
                } else {
                    onStreamError(
                        sendingCid,
                        clientId,
                        revision,
                        IllegalStateException(AccioWorkRuntime.getLocalizedString(R.string.work_send_failed_retry))
                    )
                }
            } catch (e: CancellationException) {
                handleStreamErrorOrNull(sendingCid, clientId, revision)
                throw e
            } catch (e: Exception) {
                onStreamError(sendingCid, clientId, revision, e)
            }
        }
    }
    fun publishClearUi() {
        // Resets the playback controller and bumps the clear revision in timestamp, so observers
        // get a new value even when nothing else changed.
        scope.launch {
            getPlaybackController().reset()
            timestamp.value = ++clearUiRevision
        }
    }

    var historyRoundCount: Int = 0
    var lastHistoryRoundId: String? = null
    /**
     * reportDiagnostic passes this run id when it starts a trace.
     */
    var activeRunId: String? = null
    var selectedDeviceId: String? = null
    var initialized: Boolean = false
    // Receives an action and decides whether it may run now.
    var actionGuard: ((() -> Unit) -> Boolean)? = null
    private var historyUpdateSeq: Long = 0L
    var pendingJob: Job? = null
    private var streamingUpdateSeq: Long = 0L
    private val _streamingRoundUpdates = MutableLiveData<StreamingRoundUpdate>()
    val streamingRoundUpdates: LiveData<StreamingRoundUpdate> = _streamingRoundUpdates
    /**
     * Built on first use through createStoppedTurnStore, which reads the shared preferences file.
     */
    internal val stoppedTurnStore: StoppedTurnStore by lazy { createStoppedTurnsStore() }
    private val conversationTracker = ConversationTracker()
    private val _navigationEvent: MutableLiveData<ChatNavigationEvent> = MutableLiveData()
    val navigationEvent: LiveData<ChatNavigationEvent> = _navigationEvent
    val typewriterEnabled: LiveData<Boolean> = MutableLiveData()
    val panelState: LiveData<ChatPanelState> = MutableLiveData()
    private val _statusText: MutableLiveData<String> = MutableLiveData()
    // The opened image artifact's local path (OpenImageArtifact publishes it through statusText).
    val statusText: LiveData<String> get() = openArtifactPath
    val connectorOptions: LiveData<List<ConnectorOption>> = MutableLiveData()
    private val workspaceIdFlow: MutableStateFlow<String> = MutableStateFlow("")
    val uiState: LiveData<ChatUiState> get() = optionState
    var messages: List<ChatMessage> = emptyList()
    val artifactsVisible: LiveData<Boolean> = MutableLiveData()
    val displayTitle: LiveData<String> = MutableLiveData()
    fun publishHistoryRounds(rounds: List<ChatRound>, animateNew: Boolean = false) {
        // Runs on scope, so the update is emitted on a later main-loop turn. The controller
        // prepares the rounds under the conversation id with the typewriter flag and the animate
        // flag.
        scope.launch {
            val prepared = playbackController.renderRounds(
                conversationId,
                rounds,
                typewriterEnabled.value == true,
                animateNew
            )
            val target = historyUpdates
            // History and streaming updates share historyVersion. Example: history at version 5, a
            // streaming frame gets 6, and the next history list gets 7, so consumers can order the
            // two streams.
            historyVersion += 1L
            target.value = HistoryRoundsUpdate(historyVersion, prepared)
        }
    }
    private fun emitStreamingRound(round: ChatRound, isFrame: Boolean) {
        // Uses the same counter as history updates. A streaming frame always carries a higher
        // version than the history list published before it.
        _streamingRoundUpdates.value = StreamingRoundUpdate(++historyVersion, round.id, round.items, isFrame)
    }
    // Agent id (falling back to the stored id), name and avatar of the current agent.
    fun resolveAgentIdentity(): Triple<String?, String?, String?> {
        val agent = agentState.value
        if (agent == null) {
            val fallbackId = agentId
            return Triple(if (fallbackId.isBlank()) null else fallbackId, null, null)
        }
        val id = agent.id
        val resolvedId = if (id.isBlank()) agentId else id
        // avatarUrl is preferred; avatar is used only when avatarUrl is null.
        return Triple(resolvedId, agent.name, agent.avatarUrl ?: agent.avatar)
    }
    fun openWorkspaceFile(conversationId: String, filePath: String, requestId: String, workspaceRoot: String) {
        // The resolver splits the path against the workspace root into relative and absolute
        // forms. The event carries both, plus the current link type.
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
        // On VPS a ready request is sent only when the link is not READY; the wait that follows has
        // no failure path, so this branch always returns true.
        if (linkType == RcLinkType.VPS) {
            if (getSessionGateway().getLinkStatus(RcLinkType.VPS).phase != LinkReadinessPhase.READY) {
                getSessionGateway().connectVpsLink(LinkReason.ASK)
            }
            // Suspends until the VPS link reports ready.
            getSessionGateway().observeLinkState(RcLinkType.VPS).first { it.phase == LinkReadinessPhase.READY }
            return true
        }
        // On PC the wait ends with a Result. A failure is logged, the device status message is
        // shown and the send is refused.
        val result = getSessionGateway().awaitDispatchReady(RcLinkType.PC, LinkReason.ASK)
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
            // Runs on scope. The controller prepares the single round with the typewriter flag
            // before it is emitted as a non-frame streaming update.
            val prepared = playbackController.renderRound(
                round,
                typewriterEnabled.value == true,
                animateNew
            )
            emitStreamingRound(prepared, false)
        }
    }
    fun shareConversation(onResult: (Result<String>) -> Unit) {
        shareCoordinator.shareCurrentSession(onResult)
    }
    fun reportDiagnostic(content: String, code: String, stage: String) {
        // A trace is started from the content, the link's execution key and activeRunId. When no
        // trace comes back, nothing is reported.
        val trace = SessionTracer.startTrace(
            content,
            getSessionGateway().buildExecutionKey(linkType),
            activeRunId
        )
        if (trace != null) {
            TraceReporter.reportStage(trace.traceId, code, stage)
        }
    }
    fun shareMessage(messageId: String, onResult: (Result<String>) -> Unit) {
        shareCoordinator.shareRound(messageId, onResult)
    }
    fun reloadHistory() {
        // An empty conversation id publishes nothing. Otherwise the current store snapshot becomes
        // messages and is republished in full as history.
        val id = conversationId.takeIf { it.isNotEmpty() } ?: return
        messages = MessageCache.getMessages(id)
        val rounds = toChatRounds(messages)
        historyRoundCount = rounds.size
        lastHistoryRoundId = rounds.lastOrNull()?.id
        publishHistoryRounds(rounds)
    }
    fun resolveTitle(): String {
        // A non-blank title wins. Otherwise the agent's name is used, and both a missing and a
        // blank name give "Untitled".
        val trimmed = title.value?.trim()
        if (!trimmed.isNullOrEmpty()) {
            return trimmed
        }
        val name = agentState.value?.name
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
        // Only the newest user message may end streaming. Example: user messages a then b; a
        // failure for a marks a failed but leaves the streaming state of b.
        val isLatestUserMessage = lastUserMessage?.clientId == clientId
        if (isLatestUserMessage) {
            MessageCache.setStreaming(conversationId, false)
            SessionStatusStore.setStreaming(conversationId, false, "send-not-written")
        }
        // The message with the client id is marked failed in the store and in the repository,
        // whether or not it is the newest.
        val sent = cached.firstOrNull { it.clientId == clientId }
        if (sent != null) {
            val failed = sent.copy(status = Status.FAILED)
            MessageCache.upsertMessage(conversationId, failed)
            ConversationRepository.onMessageAppended(conversationId, failed)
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
        // A known workspace id is the only root. Otherwise the working directory is used, and only
        // when both it and the effective agent id are non-blank; else the list is empty.
        if (workspaceId.isBlank()) {
            return listOfNotNull(resolveWorkingDir().takeIf { it.isNotBlank() && effectiveAgentId.isNotBlank() })
        }
        return listOf(workspaceId)
    }
    fun isPcUnavailable(): Boolean {
        // Non-PC links never report unavailable here.
        if (linkType != RcLinkType.PC) {
            return false
        }
        if (pcDeviceGateway().getCurrentDeviceSnapshot() == null) {
            return true
        }
        // The snapshot is read again after the null check. An offline device counts as
        // unavailable.
        val device = pcDeviceGateway().getCurrentDeviceSnapshot()
        if (device != null && !device.online) {
            return true
        }
        val linkState = getSessionGateway().getLinkStatus(RcLinkType.PC)
        // A lost link counts as unavailable only when it cannot retry. Example: device online,
        // phase LOST and canRetry true gives false.
        return linkState.phase == LinkReadinessPhase.LOST && !linkState.canRetry
    }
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

    private val connectorSelectionData = MutableLiveData<ConnectorSelection?>()
    /**
     * Bumped by each init. Asynchronous connector reads and saves capture it and drop their result
     * when it has moved on.
     */
    private var connectorRevision = 0L
    /**
     * Bumped by every connector read. Only the newest read may apply its selection, so an older
     * reply that arrives late is ignored.
     */
    private var connectorReadRevision = 0L
    private var initRevision = 0L
    private var optionsById: Map<String, OptionCatalog.Option> = emptyMap()
    private val roundBuffer = RoundBuffer()
    private val attachmentState = AttachmentState()
    /**
     * Carries the option badge exposed as uiState. It is set from the entry preset prompt in init
     * and rebuilt by selectConversationOption and refreshOptionState.
     */
    private val optionState =
        MutableLiveData<ChatUiState>()
    private var entryPrompt: String? = null
    private var preferredAgentId: String? = null
    private var entrySource: String? = null
    private var entryScene: String? = null
    private var routeDeviceId: String? = null
    /**
     * True while a conversation id is set and the store holds none of its messages.
     * refreshConversationDetail does not apply a connector selection while this is true.
     */
    private var historyLoading: Boolean = false
    /**
     * The in-flight conversation detail request. refreshConversationDetail hands back this request
     * instead of starting a new one while it is active.
     */
    private var pendingRequest: Deferred<Result<Unit>>? = null
    private val emptyStateData: MutableLiveData<Boolean> = MutableLiveData()
    private val emptyState: LiveData<Boolean> = emptyStateData
    private val lastActiveTime: LiveData<Long> = MutableLiveData()
    private val sandboxModeData: MutableLiveData<SandboxMode> = MutableLiveData()
    private val sandboxMode: LiveData<SandboxMode> = sandboxModeData
    internal val skills: MutableLiveData<List<Skill>> = MutableLiveData()
    private val modelCatalog: LiveData<ModelCatalog> = MutableLiveData()
    private val fileHelper: FileHelper = FileHelper()
    private var selectedConnector: ConnectorSelection? = null
    private var connectorSelectionEdited = false
    private var connectorSelectionLoaded = false
    private var resumeStreamId: String? = null
    private var shouldResumeStream = false
    private var streamResumed = false
    private var isDraftConversation = false
    private var isNewChatSession = false
    private val deviceIdFlow: MutableStateFlow<String> = MutableStateFlow("")
    private var deviceId: String = ""
    private var routeTitle: String = ""
    private val trackedIds: FifoBoundedSet<String> = FifoBoundedSet()
    private val workScope: CoroutineScope = MainScope()
    private val gatewayLazy: Lazy<AccioWorkSessionGateway> = lazy { AccioWorkServices.sessionGateway }
    private val chatEvents: EventChannel<ChatEvent> = EventChannel()
    fun init(route: AIChatRoute) {
        // The same pending first turn is already being handled
        if (pendingFirstTurn != null && route.attributedInstallId != null &&
            currentRoute?.attributedInstallId == route.attributedInstallId
        ) {
            return
        }
        // The detail request of the previous route is cancelled, so refreshConversationDetail
        // cannot hand it back for the new route.
        initRevision += 1L
        pendingRequest?.cancel()
        pendingRequest = null
        // Attachment selections are kept across routes on the same link. This comparison must run
        // before linkType is overwritten below.
        if (linkType != route.linkType) {
            attachmentState.reset()
        }
        routeDeviceId = route.deviceId?.toString()
        connectorSelectionState.value = route.connectorSelection
        resumeStreamId = route.resumeStreamId
        shouldResumeStream = route.resumeStreamId != null
        streamResumed = false
        connectorSelectionEdited = false
        // Connector state is reset for the new route. connectorSelectionLoaded starts true for a
        // new chat, because there is no server selection to wait for.
        connectorRevision += 1L
        selectedConnector = null
        connectorSelectionLoaded = route.conversationId.isNullOrBlank()
        // Only attributed routes are kept. resolvedAgentId, startRouteChat and the send checks
        // treat a non-null currentRoute as the attributed flow.
        currentRoute = if (route.attributedInstallId != null) route else null
        entrySource = route.entrySource
        entryScene = route.entryScene
        instanceId = route.instanceId
        // The conversation id is set before anything reads it. An empty id marks a draft
        // conversation.
        updateConversationId(route.conversationId ?: "")
        isDraftConversation = conversationId.isEmpty()
        conversationIdFlow.value = conversationId
        deviceId = route.deviceId?.toString() ?: ""
        deviceIdFlow.value = deviceId
        routeTitle = (route.title ?: "").trim()
        linkType = route.linkType
        // The route hands over the agent and the work mode the user chose; with no agent the first
        // turn runs on the default one.
        agentId = route.agentId?.trim().orEmpty()
        routeAgentId = agentId
        pendingConversationId = route.conversationOptionId
        resolveCurrentAgent()
        // Previous collectors are cancelled, so each init leaves one connector-change collector
        // and one link-state collector on workScope.
        loadJob?.cancel()
        streamJob?.cancel()
        loadJob = workScope.launch {
            gateway.observeConnectorSelectionChanges(linkType).collect {
                refreshConnectorSelection()
            }
        }
        streamJob = workScope.launch {
            // Every link state change re-checks the device. While the PC is unavailable, the
            // device status message is shown again.
            gateway.observeLinkState(linkType).collect {
                if (isPcOffline()) {
                    errorMessage.value = getDeviceStatusMessage()
                }
            }
        }
        agent = route.toAgentVO()
        preferredAgentId = route.agentId?.trim()?.takeIf { it.isNotEmpty() }
        // The preset's prompt, when present, becomes the option badge shown for the new entry.
        entryPrompt = ChatEntryPreset.of(route.presetKey).prompt
        isNewChatSession = conversationId.isEmpty()
        optionState.value = entryPrompt?.let { ChatUiState(it, null, false) }
        observeHistoryLoading(getConversationId())
        observeConversationTitle(getConversationId())
        // A history route for an existing conversation also asks the repository to refresh its
        // conversation list.
        if (route.resolveMode() == AIChatRoute.Mode.HISTORY && getConversationId().isNotEmpty()) {
            ConversationRepository.requestHistoryList(getConversationId())
        }
        ConversationRepository.setCurrentConversation(getConversationId())
        observeBypassSandbox()
        // The option catalog is watched only for an existing conversation. A new chat keeps no
        // catalog collector.
        optionCatalogJob?.cancel()
        if (conversationId.isNotEmpty()) {
            observeConversationOptionCatalog()
        }
        // A non-attributed route's plugin ids are saved under the effective agent in the
        // background.
        if (currentRoute == null && route.referencedPluginIds.isNotEmpty()) {
            AppLog.d(
                "AccioWork-PluginRoute",
                "init: route.referencedPluginIds=${route.referencedPluginIds} linkType=$linkType",
            )
            workScope.launch {
                gateway.savePluginIds(linkType, getEffectiveAgentId(), route.referencedPluginIds)
            }
        }
        if (deviceId.isNotEmpty()) {
            getSessionGateway().selectDevice(linkType, deviceId)
        }
        // Observation starts before openRoute. The store observer and the agent catalog collector
        // then already run when the route's detail or model is applied.
        startCatalogObservation()
        startStoreObservation()
        openRoute(route)
        observeModelCatalog()
        attachObservers()
        observeSkills()
        observeVpsActiveCompensation()
        // A PC route forces a device list refresh. Device state is synced in the background for
        // every link type.
        if (linkType == RcLinkType.PC) {
            AccioWorkRuntime.refreshDevices(true)
        }
        workScope.launch {
            AccioWorkRuntime.syncDeviceState()
        }
        if (isPcOffline()) {
            errorMessage.value = getDeviceStatusMessage()
        }
        // An attributed route goes straight to startRouteChat and skips the mode handling below.
        if (currentRoute != null) {
            startRouteChat()
            return
        }
        when (route.resolveMode()) {
            AIChatRoute.Mode.HISTORY -> loadConversationHistory()
            AIChatRoute.Mode.NEW_CHAT -> {
                val text = route.question ?: ""
                if (text.isNotEmpty() || route.initialAttachments.isNotEmpty()) {
                    sendRouteMessage(text, route.initialAttachments, pluginIds = route.referencedPluginIds)
                }
            }
            AIChatRoute.Mode.EMPTY -> {
                // An empty chat opened for a device sets hasToken and skips the empty state.
                // sendMessage later consumes hasToken to skip the connector hint export once.
                if (deviceId.isNotEmpty()) {
                    hasToken.value = true
                    return
                }
                emptyStateData.value = true
            }
        }
    }
    fun refreshConnectorSelection() {
        // Only server conversations ("CID-") are read, and only while the user has not edited the
        // selection in this route.
        val cid = conversationId
        if (cid.startsWith("CID-") && !connectorSelectionEdited) {
            val type = linkType
            val revision = connectorRevision
            val readRevision = ++connectorReadRevision
            workScope.launch {
                gateway.getConversationDetail(type, cid)
                    .onSuccess { response ->
                        // Drop the answer if the conversation or selection changed meanwhile
                        if (cid == conversationId && type == linkType && !connectorSelectionEdited &&
                            revision == connectorRevision && readRevision == connectorReadRevision
                        ) {
                            val result = response.data?.result ?: return@onSuccess
                            // The result is written out as JSON and parsed again, so its
                            // connectorSelection can be read as a JSONObject whatever type the
                            // response holds.
                            val json = JSON.parseObject(JSON.toJSONString(result)) ?: return@onSuccess
                            val selection = json.getJSONObject("connectorSelection")?.let {
                                ConnectorSelection.fromJson(it)
                            }
                            connectorSelectionState.value = selection
                            selectedConnector = selection
                            connectorSelectionLoaded = true
                            connectorSelectionData.value = selection
                        }
                    }
                    .onFailure { error ->
                        if (error is CancellationException) {
                            throw error
                        }
                        AppLog.e(TAG, "Conversation account selection refresh failed: ${error.javaClass.simpleName}")
                    }
            }
        }
    }

    var animationPending = false
    var emptyBacklogResponses = false
    var isPluginsInitialized = false
    var actionInterceptor: ((() -> Unit) -> Boolean)? = null
    var lastEventTimeMs = 0L
    val targetedRefreshMutex = Mutex()
    internal val stoppedTurnsStore: Lazy<StoppedTurnsStore> = lazy { createStoppedTurnsStore() }
    private var agentType: String = ""
    val lazyHelperGateway: Lazy<AccioWorkSessionGateway> = lazy { AccioWorkServices.sessionGateway }
    fun startRouteChat() {
        // Starts the first turn of an attributed VPS route. It runs only with no pending first
        // turn, no conversation id, a non-history mode and a VPS link; every missing field is
        // logged and stops the start.
        val route = currentRoute ?: return
        if (pendingFirstTurn != null || conversationId.isNotEmpty() || route.resolveMode() == AIChatRoute.Mode.HISTORY ||
            linkType != RcLinkType.VPS
        ) {
            TraceHelper.info("chat_route", "result=rejected reason=invalid_chat_state")
            return
        }

        val accountId = route.attributedAccountId?.takeUnless(String::isBlank) ?: run {
            TraceHelper.warn("chat_route", "result=rejected reason=account_missing")
            return
        }

        val spaceId = route.attributedSpaceKey?.takeUnless(String::isBlank) ?: run {
            TraceHelper.warn("chat_route", "result=rejected reason=space_missing")
            return
        }

        if (route.agentId.isNullOrBlank()) {
            TraceHelper.warn("chat_route", "result=rejected reason=agent_type_missing")
            return
        }

        val installId = route.attributedInstallId?.takeUnless(String::isBlank) ?: run {
            TraceHelper.warn("chat_route", "result=rejected reason=install_missing")
            return
        }

        val query = route.question?.takeUnless(String::isBlank) ?: run {
            TraceHelper.warn("chat_route", "result=rejected reason=query_missing")
            return
        }

        // The account space may have switched since the route was built. A route that no longer
        // matches is rejected.
        if (!matchesCurrentRoute(route)) {
            TraceHelper.info("chat_route", "result=rejected reason=scope_changed")
            return
        }

        val attributionStore = WorkAttributionStore(SourcingBase.getInstance().applicationContext)

        // The install, account and space triple is claimed once. A failed claim shows the
        // open-failed message and sends nothing.
        if (!attributionStore.claimChat(installId, accountId, spaceId)) {
            errorMessageData.value = AccioWorkRuntime.getLocalizedString(R.string.work_agent_install_agent_open_failed)
            return
        }

        var submitAccepted = false
        try {
            // The route is the attribution, so submitPendingVpsFirstTurn stores the submission as
            // pendingFirstTurn. onAccepted runs synchronously right after coordinator.submit.
            sendMessageInternal(
                query,
                emptyList(),
                emptyList(),
                emptyList(),
                resolveModel(),
                route,
            ) {
                submitAccepted = true
            }
            // Once the turn is submitted, the empty state and the device-entry flag are both
            // cleared.
            emptyStateData.value = false
            hasToken.value = false
        } catch (error: Exception) {
            // A submit that never got accepted gives back the reserved attribution.
            if (!submitAccepted) {
                // Trace: coordinator.submit throws, onAccepted never ran, and the claim is
                // released. If a later step throws, submitAccepted is already true and the claim
                // is kept.
                attributionStore.release(installId, accountId, spaceId)
            }
            if (error is CancellationException) {
                throw error
            }
            TraceHelper.warn(
                "chat_submit",
                "result=failed accepted=$submitAccepted errorType=${error.javaClass.simpleName}"
            )
            errorMessageData.value =
                AccioWorkRuntime.getLocalizedString(R.string.work_cloud_agent_unavailable)
        }
    }
    /**
     * 为预览弹窗懒加载 workspaceRoot。
     * 当前 ViewModel 的 workspaceRoot 可能还未被填充，会在这里异步补齐。
     */
    suspend fun fetchWorkspaceRootForPreview(cid: String, linkType: RcLinkType): String {
        // agentType holds the workspace path cached by applyConversationWorkspacePath. For the
        // current conversation a non-blank cached path is returned without a request.
        if (cid == conversationId && agentType.isNotBlank()) return agentType
        var result = ""
        if (cid.isNotEmpty()) {
            // runCatching turns a thrown detail request into a null result. The path then stays
            // empty and only logged failures from the Result reach the error branch.
            runCatching {
                getSessionGateway().getConversationDetail(linkType, cid)
            }.getOrNull()?.onSuccess { response ->
                result = response.data?.result?.let { rawResult ->
                    val rawJson = JSON.toJSONString(rawResult)
                    runCatching { JSON.parseObject(rawJson) }.getOrNull()?.getString("path")
                }.orEmpty().trim()
                // 仅当当前会话正是预览目标时才写缓存
                if (cid == conversationId && linkType == this.linkType) {
                    applyConversationWorkspacePath(result)
                }
            }?.onFailure { error ->
                AppLog.e(
                    "AccioWork-AIChatStream",
                    "fetchWorkspaceRootForPreview detail failed: cid=$cid\n${error.stackTraceToString()}"
                )
            }
        }
        // cid 仍是当前会话时，以 resolveWorkspacePath 的结果为准
        if (cid == conversationId && linkType == this.linkType) {
            // For the current conversation the final value comes from resolveWorkingDir, which may
            // fall back to the agent's default project directory.
            result = resolveWorkspacePath()
        }
        return result
    }
    /**
     * 初始化插件连接状态。
     * fromHistory 仅在会话 ID 非空时才可能为 true。
     */
    fun initPluginState() {
        // Link type, agent, conversation and history flag are captured before the launch. A later
        // switch does not change which plugin state is synced.
        val capturedLinkType = linkType
        val capturedAgentType = getEffectiveAgentId()
        val capturedRealConvId = conversationIdFlow.value.takeIf { it.isNotBlank() }
        // Example: animationPending false, emptyBacklogResponses true and a conversation id
        // present give fromHistory true. Any other combination gives false.
        val capturedFromHistory = !animationPending && emptyBacklogResponses && capturedRealConvId != null
        val syncKey = getSessionGateway().buildAgentKey(capturedLinkType, capturedAgentType)
        scope.launch {
            syncPluginState(syncKey, capturedLinkType, capturedAgentType, capturedRealConvId, capturedFromHistory)
        }
    }

    private var isLocalConnectorPresetEnabled = false
    private val messageBuffer = ChatRoundBuilder()
    private val _isLoadingMore = MutableLiveData<Boolean>()
    private val _isChatReady = MutableLiveData<Boolean>()
    val isChatReady: LiveData<Boolean> = _isChatReady
    private val _renderComplete = MutableLiveData<RenderCompleteData>()
    private val keyedCache = BoundedKeyedCache<RenderCompleteData> { renderCompleteKey(it) }
    /** 路由传入的 Agent ID */
    private var routeAgentId: String = ""
    private val trackedMessageIds = FifoBoundedSet<String>()
    private val sessionGatewayLazy: Lazy<AccioWorkSessionGateway> = lazy { AccioWorkServices.sessionGateway }
    private val artifactFileRepositoryLazy: Lazy<ArtifactFileRepository> = lazy { createArtifactFiles() }
    private val roundsRecorder = CacheRecorder<RoundsState>()
    /**
     * 刷新当前对话元数据（agentId / sessionModel / connectorSelection 等）。
     *
     * 已有进行中的请求时直接复用；响应到达时校验 cid、linkType 和 contextRevision，
     * 不匹配则丢弃。connectorSelection 仅在连接器版本未变化时才会应用。
     */
    fun refreshConversationDetail(cid: String): Deferred<Result<Unit>>? {
        if (cid.isBlank()) return null

        // An active request is returned as is, so concurrent callers await the same detail load.
        pendingRequest?.let { if (it.isActive) return it }

        val requestLinkType = linkType
        val contextRevision = this.contextRevision
        val selectionRevision = connectorRevision
        // The read revision is taken before the request. A later connector read makes this reply's
        // selection stale.
        val selectionReadRevision = ++connectorReadRevision
        DplLogger.logInfo(
            TAG,
            "[CONVERSATION_CONTEXT] resolve_start cid=$cid linkType=$linkType routeHasAgentId=${!routeAgentId.isBlank()}"
        )
        AnalyticsReporter.reportLinkResolve(linkType, cid, "start")

        // Started lazily and stored in pendingRequest before start(), so the handle is in place
        // before the body can run.
        val request = scope.async(start = CoroutineStart.LAZY) {
            try {
                val result = getSessionGateway().getConversationDetail(requestLinkType, cid)
                    .onSuccess { response ->
                        if (cid != conversationId || requestLinkType != linkType ||
                            contextRevision != this@AIChatViewModel.contextRevision
                        ) {
                            // Thrown inside onSuccess, this leaves through the
                            // CancellationException branch. The deferred ends cancelled, and a
                            // caller awaiting it receives the cancellation.
                            throw CancellationException("Conversation changed during detail loading")
                        }
                        val detailJson = response.data?.result?.let { JSON.toJSONString(it) }
                        val detail = detailJson?.let { runCatching { JSON.parseObject(it) }.getOrNull() }
                        val resolvedAgentId = detail?.getString("agentId").orEmpty().trim()
                        // A detail without an agent id fails the check. The IllegalStateException
                        // is caught below, turned into a failed Result, and shown when no agent id
                        // is known.
                        check(resolvedAgentId.isNotEmpty()) {
                            AccioWorkRuntime.getLocalizedString(R.string.work_missing_agent_id_error)
                        }
                        agentId = resolvedAgentId
                        agentIdFlow.value = resolvedAgentId
                        saveSelectedAgent(resolvedAgentId)
                        // finishStreaming resolves the current agent again for the new agent id.
                        finishStreaming()

                        val sessionModel = detail?.getString("sessionModel")
                        if (!sessionModel.isNullOrBlank()) {
                            onModelSelected(sessionModel, detail?.getString("sessionModelDisplayName"))
                        }
                        setArtifactPath(detail?.getString("path"))

                        // 连接器选择仅在请求期间未被改动时才应用
                        if (cid == conversationId && !historyLoading &&
                            selectionRevision == connectorRevision && selectionReadRevision == connectorReadRevision
                        ) {
                            // The selection is read from connectorSelection and, when that is
                            // missing, from metadata. It is applied through
                            // updateConnectorSelection, which publishes only after a user
                            // selection exists.
                            val selectionJson = detail?.getJSONObject("connectorSelection")
                                ?: detail?.getJSONObject("metadata")
                            selectedConnector = selectionJson?.let { ConnectorSelection.fromJson(it) }
                            skipPrecheck = true
                            applySelectedConnector(selectedConnector)
                            connectorSelectionData.value = selectedConnector
                        }
                        selectOption(
                            detail?.getString("conversationOptionId"),
                            detail?.getString("conversationOptionDisplayName")
                        )
                        initPluginState()
                        AnalyticsReporter.reportLinkResolve(linkType, cid, "success")
                        DplLogger.logInfo(
                            TAG,
                            "[CONVERSATION_CONTEXT] resolve_success cid=$cid linkType=$linkType agentId=$agentId"
                        )
                        scope.launch {
                            preloadConversationOptions(requestLinkType, resolvedAgentId)
                        }
                    }
                    .onFailure { e ->
                        if (contextRevision == this@AIChatViewModel.contextRevision && cid == conversationId &&
                            requestLinkType == linkType
                        ) {
                            AnalyticsReporter.reportLinkResolve(
                                linkType, cid, "fail", "conversation_detail_failed"
                            )
                            DplLogger.logError(
                                TAG,
                                "[CONVERSATION_CONTEXT] resolve_failed cid=$cid linkType=$linkType\n${e.stackTraceToString()}"
                            )
                            // With an agent id already known, the error is shown only for a
                            // conversation that still has a pending option id and while playback
                            // is idle. Without an agent id it is always shown.
                            if (!agentId.isBlank()) {
                                val pendingCid = pendingConversationId
                                if (pendingCid != null && !pendingCid.isBlank() && !isReplaying()) {
                                    errorMessage.value = AccioWorkRuntime.describeError(e)
                                }
                            } else {
                                errorMessage.value = AccioWorkRuntime.describeError(e)
                            }
                        }
                    }
                // Keeps success or failure but drops the response, so awaiting callers get a
                // Result<Unit>.
                result.map { }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AnalyticsReporter.reportLinkResolve(
                    linkType, cid, "fail", "conversation_context_unavailable"
                )
                DplLogger.logError(
                    TAG,
                    "[CONVERSATION_CONTEXT] resolve_failed cid=$cid linkType=$linkType\n${e.stackTraceToString()}"
                )
                // Errors caught here are shown only when no agent id is known. postValue is used
                // because this branch does not write through the main-thread setter.
                if (agentId.isBlank()) {
                    errorMessage.postValue(AccioWorkRuntime.describeError(e))
                }
                Result.failure<Unit>(e)
            }
        }
        pendingRequest = request
        request.start()
        return request
    }
    /** 判断路由指向的 VPS 会话是否与当前已连接的会话一致，可直接复用。 */
    fun canReuseVpsSession(route: AIChatRoute): Boolean {
        val state = AppSpaceManager.state.value
        val deviceId = route.deviceId?.toString()?.takeIf { !it.isBlank() } ?: return false
        if (route.linkType == RcLinkType.VPS) {
            val instanceId = route.instanceId
            // Reuse needs a device id, a VPS route with an instance id, a matching target device
            // and a gateway link of VPS.
            if (!instanceId.isNullOrBlank() && AccioWorkRuntime.instance.vpsManager.getTargetDeviceId() == deviceId && getSessionGateway().linkTypeState.value == RcLinkType.VPS
            ) {
                val version = route.connectionVersion
                // It also needs the same connection version and endpoint key, and a connected
                // space that is neither switching nor in error. Any mismatch returns false.
                if (version != null && state.connectionVersion == version &&
                    state.endpoint.stableKey == route.endpointKey &&
                    state.isConnected && !state.isSwitching && !state.hasError
                ) {
                    return true
                }
            }
        }
        return false
    }
    /** 从缓存获取路由 Agent 的会话选项并选中。 */
    fun loadConversationOptions() {
        // Runs only when an option is pending and the route supplied an agent id. Without a cached
        // catalog for that agent, link and PC id, the badge is left unchanged.
        if (pendingConversationId.isNullOrBlank()) return

        val targetAgentId = routeAgentId.takeIf { !it.isBlank() } ?: return

        val catalog = ConversationOptionsCache.getOptionsForTarget(
            targetAgentId,
            linkType,
            getSessionGateway().getPcId(linkType)
        )

        if (catalog != null) {
            resolveSelectedOption(catalog.options)
        }
    }

    /**
     * Volatile, so a write from one thread is seen by readers on others. It opens previous-page
     * loading; loadConversationHistory closes it and setForegroundActive sets it.
     */
    @Volatile
    private var canLoadHistory: Boolean = false
    private var revision: Long = 0L
    var lastRequestId: String? = null
    private var attributionSourceId: String? = null
    private val emptyDecider = EmptyStateDecider()
    val paginationLoading = MutableLiveData<Boolean>()
    val isEmpty = MutableLiveData<Boolean>()
    val canStop: LiveData<Boolean> = MutableLiveData()
    val revisionLive: LiveData<Long> = MutableLiveData()
    val chatStateStore: ChatStateStore = ChatStateStore()
    fun stopStreaming() {
        // Completed playback rounds are flushed with suppression before the stop. Pending store
        // snapshots are flushed as well.
        renderPlayback(suppress = true)
        MessageStore.flushPendingSnapshots()
        PendingReferenceStore.releaseReference(cachedTitle)
        val cid = conversationId.ifEmpty { null } ?: return

        val lastUserMessage = MessageStore.getMessages(cid)
            .lastOrNull { it.role == Role.USER }
        // The newest user turn is recorded as stopped under its uniqueId, or its id when uniqueId
        // is null. isTaskCompleted and round building read these keys.
        if (lastUserMessage != null) {
            stoppedTurnStore.markStopped(
                AccountContext.getInstance().accountId,
                linkType,
                cid,
                lastUserMessage.uniqueId ?: lastUserMessage.id,
                lastUserMessage.requestId
            )
        }
        // The stopped conversation is remembered, so resolveSelectedModel reports user_stopped
        // once. Pending messages are finalized and streaming, requests and permission prompts for
        // the cid are cleared.
        rememberConversation(cid)
        MessageStore.finalizePendingMessages(cid)
        MessageStore.setStreaming(cid, streaming = false)
        SessionStatusStore.setStreaming(cid, streaming = false, reason = "user-stop")
        RequestStore.removeConversation(cid)
        PermissionRequestStore.removeByConversation(cid)

        // A first turn that is still pending is cancelled locally; nothing reached the server yet.
        if (AccioWorkServices.pendingFirstTurnCoordinator.cancelByConversationId(cid)) {
            Logger2.info("AccioWork-AIChatStream", "stopStreaming: stopped pending first turn tempCid=$cid")
            return
        }

        // PC conversations still on a temporary id are only cleared locally.
        if (linkType == RcLinkType.PC && cid.startsWith("pending-")) {
            // lastRequestId records the temporary id, so onFieldsCompleted can tell that a stop
            // was asked for. A temp id not waiting for field completion is cleared locally, and
            // the screen returns to a new chat.
            lastRequestId = cid
            if (pendingTempCid != cid) {
                MessageStore.clearConversation(cid)
                setDraftText("")
                _conversationId.value = ""
            }
            return
        }

        // A server conversation is stopped remotely. Failures are only logged, because the local
        // state has already been cleared.
        coroutineScope.launch {
            sessionGateway.stopConversation(linkType, cid, lastContent)
                .onFailure {
                    Logger2.error("AccioWork-AIChatStream", "stopConversation failed\n" + it.stackTraceToString())
                }
        }
    }
    fun renderPlayback(suppress: Boolean) {
        // Completed rounds are taken with the suppress flag and emitted one by one as streaming
        // updates.
        playbackController.takeCompletedRounds(suppress).forEach(::renderRound)
    }
    fun hasMessagesChanged(): Boolean {
        // True when the cached list equals the store's current list for the conversation.
        // onRenderComplete uses the same comparison.
        return cachedMessages == MessageStore.getMessages(currentConversationId())
    }
    fun refreshModelsForPanel() {
        coroutineScope.launch {
            // Revalidates the link's model list in the background on coroutineScope.
            sessionGateway.revalidateModel(linkType)
        }
    }
    fun refreshPendingVpsDataAfterActive() {
        // Only a VPS link refreshes its features; other links return at once.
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
        // The workspace path is resolved before submitting. A blank path is sent as null.
        val workDirectory = resolveWorkspacePath().takeIf { !it.isBlank() }
        val coordinator = AccioWorkServices.pendingFirstTurnCoordinator
        val submission = coordinator.submit(
            PendingFirstTurnCoordinator.Input(
                capturedAgentId = agentId.takeIf { attribution == null && !it.isBlank() },
                content = content,
                attachments = attachments,
                skills = skills,
                referencedPluginIds = referencedPluginIds,
                modelId = selectedModel.id,
                modelDisplayName = selectedModel.name,
                modelDisplayNameKey = selectedModel.nameKey,
                agentType = routeKey(),
                path = workDirectory,
                conversationOptionId = pendingConversationId,
                connectorSelection = selectedConnectorSelection,
                onboardingReferenceId = attributionSourceId,
                attributedAgentType = attribution?.attributedAgentType,
                attributedAccountId = attribution?.attributedAccountId,
                attributedSpaceKey = attribution?.attributedSpaceKey,
                attributedSpaceEpoch = attribution?.attributedSpaceEpoch,
            )
        )
        // Only attributed submissions are kept as pendingFirstTurn. sendMessage and sendFirstTurn
        // route later sends through it when it ends without error.
        if (attribution != null) {
            pendingFirstTurn = submission
        }
        // The onboarding reference is consumed by this submit, so a later send does not carry it
        // again.
        attributionSourceId = null
        onAccepted()
        // The temporary id becomes the conversation id and history loading is tracked for it.
        // Store observation is attached to it before the title is set from the content.
        setDraftText(submission.temporaryConversationId)
        _conversationId.value = ""
        observeHistoryLoading(submission.temporaryConversationId)
        startStoreObservation()
        title.value = ChatTitles.format(content)
        errorMessage2.value = submission.clientId
        // The submission is followed in the background on coroutineScope.
        coroutineScope.launch {
            finishPendingFirstTurn(submission, attribution, content, workDirectory)
        }
    }
    fun getPlaybackCid(): String? {
        return playbackController.findActiveRenderKey()
    }
    fun isGatewayReady(): Boolean {
        return pcDeviceGateway().isDeviceReady()
    }
    fun refreshSkillsForPanel() {
        // Without an agent id there is nothing to refresh. Otherwise the link's skills are
        // refreshed for the current agent id.
        if (agentId.isEmpty()) {
            return
        }
        coroutineScope.launch {
            sessionGateway.refreshSkills(linkType, lastContent)
        }
    }
    fun renderPendingRounds() {
        // Advances playback by one step and emits each round it releases as a streaming update.
        playbackController.advance().forEach(::renderRound)
    }
    private val _conversationId = MutableStateFlow<String>("")
    private var isAgent: Boolean = false
    private var emptyHintRuntime: Boolean = false
    fun getAgentId(): String {
        return agentId
    }
    fun findCurrentAgent(): AgentVO? {
        // The link's last agent snapshot counts only when its id equals agentId; otherwise the
        // result is null.
        val lastAgent = sessionGateway.getLastAgentSnapshot(linkType) ?: return null
        if (lastAgent.id != agentId) {
            return null
        }
        return lastAgent.toAgentVO()
    }
    fun bindClient(clientId: String) {
        val current = linkType
        // The link's last agent id is looked up only when agentId is blank. It is passed along
        // with every ack for this client.
        val rawAgentId = if (agentId.isBlank()) {
            sessionGateway.findLastAgentId(current)
        } else {
            null
        }
        // Acks and failures for the client id are routed back here. sendChatWithDeferredFields
        // registers the client before it sends.
        sessionGateway.registerClientListener(
            linkType = current,
            clientId = clientId,
            listener = { ack -> onFieldCompletionAck(current, rawAgentId, ack) },
            onFailure = ::onFieldCompletionFailed
        )
    }
    fun buildRoundList(): List<RoundSummary> {
        val cid = conversationId
        if (cid.isEmpty()) {
            return emptyList()
        }
        // Summaries are built from the store snapshot and sorted newest first. An empty
        // conversation id gives an empty list.
        return RoundSummaries.fromMessages(MessageStore.getMessages(cid)).sortedByDescending { it.timestamp }
    }
    var cachedMessages: List<ChatMessage> = emptyList()
    fun loadConversationHistory() {
        val cid = conversationId
        if (cid.isEmpty()) return
        // Paging is closed and the page count reset before the cache load. loadPreviousPage stays
        // idle until setForegroundActive and setRetryCount open it again.
        canLoadHistory = false
        paginationLoading.postValue(false)
        resetPaging()
        ConversationRepository.loadCached(currentConversationId()) { total ->
            onCachedLoaded(total)
        }
    }
    private val coroutineScope: CoroutineScope = MainScope()
    val artifactRepository: ArtifactFileRepository by lazy {
        artifactFileRepository
    }

    /**
     * Bumped when the conversation id changes. The pending history load of the old id is cancelled
     * at the same time.
     */
    var cidGeneration: Long = 0L
    var pendingHistoryLoad: Deferred<Result<Unit>>? = null
    var loadedAgent: AgentVO? = null
    var activeRequestId: String? = null
    var loadedPageCount: Int = 0
    var pendingMessage: String? = null
    var savedConnectorSelection: ConnectorSelection? = null
    var applySavedConnector: Boolean = false
    var pendingDraft: String? = null
    var sendStartedAt: Long = 0L
    var firstResponseAt: Long = 0L
    var appliedConnectorSelection: ConnectorSelection? = null
    var observeJob: Job? = null
    var agentLoaded: Boolean = false
    val processedIds = HashSet<String>()
    val loadingPrevious: MutableLiveData<Boolean> = MutableLiveData()
    val sendingData: MutableLiveData<Boolean> = MutableLiveData()
    val sending: LiveData<Boolean> = sendingData
    val loadingPreviousPage: LiveData<Boolean> = MutableLiveData()
    val elapsedData: MutableLiveData<Long> = MutableLiveData()
    val elapsed: LiveData<Long> = elapsedData
    val renderState: LiveData<RenderState> = MutableLiveData()
    val streamingState: MediatorLiveData<Boolean> = _isStreaming
    val streamingTracker: StreamingTracker = StreamingTracker()
    var hintText: MutableLiveData<String> = MutableLiveData()
    val inputEnabled: LiveData<Boolean> = MutableLiveData()
    val agentIdFlow: MutableStateFlow<String> = MutableStateFlow("")
    val pendingActionData: MutableLiveData<PendingAction> = MutableLiveData()
    lateinit var artifactPrefetcherLazy: Lazy<*>
    val actionChannel: ActionChannel<ChatAction> = ActionChannel()
    fun switchAgent(agentId: String) {
        // A blank or unchanged agent id does nothing. Once a conversation exists the agent is
        // fixed, and the switch is ignored.
        if (agentId.isBlank() || agentId == this.agentId) return
        if (conversationId.isNotEmpty()) {
            DplLogger.logVerbose(
                "AccioWork-AIChatStream",
                "switchAgent: conversationId already set, ignore agentId=$agentId",
            )
            return
        }
        this.agentId = agentId
        agentIdFlow.value = agentId
        // The loaded agent and its model flag are reset. The forced refreshAgent below then picks
        // the new agent's default model.
        loadedAgent = null
        agentLoaded = false
        scope.launch { sessionGateway().revalidateSkill(linkType, agentId) }
        refreshWorkingDir()
        initPluginState()
        scope.launch {
            gateway.refreshSkills(linkType, agentId)
        }
        // The cached agent entry is published at once, before the model refresh runs.
        val cachedAgent = sessionGateway().observeAgents(linkType).value.firstOrNull { it.id == agentId }
        agentState.value = cachedAgent
        refreshAgent(true)
        refreshWorkingDir()
        DplLogger.logVerbose("AccioWork-AIChatStream", "switchAgent: agentId=$agentId")
    }
    fun refreshAgent(force: Boolean) {
        // Only a new chat picks a default model. A non-forced call is skipped after selectModel
        // has set agentLoaded, so a user's model pick survives.
        if (conversationId.isNotEmpty()) return
        if (!force && agentLoaded) return
        val agent = sessionGateway().observeAgents(linkType).value.firstOrNull { it.id == agentId }
        // The agent's default model is chosen from the link's model list and then passed through
        // the membership resolver.
        val defaultModel = AgentModels.defaultModel(agent, sessionGateway().observeModels(linkType).value)
        selectedModel.value =
            ModelResolver.resolveModel(defaultModel, sessionGateway().observeModels(linkType).value, linkType)
    }
    fun applyConversationId(newCid: String, suppressInitialEmptyEmission: Boolean) {
        // A real id change bumps cidGeneration and cancels the pending history load of the old id.
        if (conversationId != newCid) {
            cidGeneration += 1L
            pendingHistoryLoad?.cancel()
            pendingHistoryLoad = null
        }
        // First transition from a temporary id to a server-assigned "CID-" id.
        val becameServerCid = !conversationId.startsWith("CID-") && newCid.startsWith("CID-")
        // Example: "pending-abc" to "CID-9" moves the attachments and sets becameServerCid.
        // "CID-1" to "CID-2" moves nothing and leaves becameServerCid false.
        if (conversationId.startsWith("pending-") && !newCid.isBlank() && !newCid.startsWith("pending-")) {
            attachmentState.moveToConversation(conversationId, newCid)
        }
        // Stopped-turn records and the streaming tracker follow the id change before the id is
        // replaced.
        stoppedTurnStore.migrateConversation(AccountSession.getInstance().accountId, linkType, conversationId, newCid)
        streamingTracker.onCidChanged(conversationId, newCid, activeRequestId, streamingState.value == true)
        updateConversationId(newCid)
        resetPaging()
        // On the first server id, the draft sent from the temporary conversation is removed from
        // the DraftStore entry for the link.
        if (becameServerCid) {
            val draft = pendingDraft
            if (draft != null) {
                val context: Context? = AccioWorkRuntime.appContext()
                if (context != null) {
                    DraftStore(context).clearMatching(draft, DraftStore.buildConnectorKey(linkType))
                }
            }
            pendingDraft = null
        }
        // A saved connector selection is remembered for every server id. It is applied only when
        // applySavedConnector is set.
        if (newCid.startsWith("CID-")) {
            val selection = savedConnectorSelection
            appliedConnectorSelection = selection
            if (applySavedConnector && selection != null) {
                applyConnectorSelection(selection)
            }
        }
        // The flow, title source, streaming source and store observer are all rebound to the new
        // id before rounds are reloaded.
        conversationIdFlow.value = newCid
        observeConversationTitle(newCid)
        bindStreamingState(newCid)
        observeMessages(newCid)
        ConversationRepository.setCurrentConversation(newCid)
        // a permission request that came before the new id was taken is read again for it
        PermissionRequestStore.refresh(newCid)
        // Arms the emission decider to skip one emission after a temp id is replaced.
        if (suppressInitialEmptyEmission) {
            emissionDecider.armSkip()
        }
        reloadRounds()
    }
    fun loadPreviousPage(): Boolean {
        if (conversationId.isEmpty()) return false
        // Paging needs a conversation, more history and no load in flight. It also needs paging
        // enabled, at least one loaded page and messages in the store.
        if (hasMoreHistory.value != true) return false
        if (loadingPrevious.value != true && isHistoryPagingEnabled()) {
            if (loadedPageCount <= 0) return false
            val messages = MessageStore.getMessages(historyCid())
            if (messages.isEmpty()) return false
            // Merge keys and round ids already shown are captured before the request. The reply
            // can then tell new artifacts and new rounds from known ones.
            val knownMergeKeys = messages.mapTo(LinkedHashSet()) { it.mergeKey }
            loadingPrevious.value = true
            val knownRoundIds = historyUpdates.value?.rounds?.map { it.id }?.toSet() ?: emptySet()
            // Example: one loaded page gives offset 50. After a successful result the count
            // becomes 2, and the next request starts at 100.
            val offset = loadedPageCount * 50
            ConversationRepository.loadHistory(historyCid(), offset, 50, false, object : LoadHistoryCallback {
                override fun onError(error: Exception) {
                    loadingPrevious.value = false
                    previousPageUpdates.value = PreviousPageRoundsUpdate(emptyList())
                    errorMessage.value = error.message
                    DplLogger.logError(
                        "AccioWork-AIChatStream",
                        "\u66f4\u65e9\u6d88\u606f\u52a0\u8f7d\u5931\u8d25: cid=${historyCid()} linkType=$linkType offset=$offset\n" +
                            error.stackTraceToString(),
                    )
                }

                override fun onSuccess(count: Int, serverHasMore: Boolean?) {
                    loadingPrevious.value = false
                    loadedPageCount += 1
                    // Without a server flag, a full page means more may exist. Example: count 50
                    // gives true, 37 gives false.
                    hasMoreHistory.value = serverHasMore ?: (count >= 50)
                    if (count > 0) {
                        val pageMessages = MessageStore.getMessages(historyCid())
                        var rounds: List<ChatRound> = buildRounds(pageMessages, true)
                        // Keep only the rounds older than the first one already on screen.
                        val firstKnownIndex = rounds.indexOfFirst { knownRoundIds.contains(it.id) }
                        // Example: rounds [r1, r2, r3, r4] with r3 and r4 already shown keeps [r1,
                        // r2]. If r1 is already known, nothing is added. If no round is known, all
                        // four are kept.
                        if (firstKnownIndex > 0) {
                            rounds = rounds.subList(0, firstKnownIndex)
                        } else if (firstKnownIndex != -1 || rounds.isEmpty()) {
                            rounds = emptyList()
                        }
                        // Only messages not seen before that carry artifact urls count. When any
                        // exist, the rounds of the whole page are rebuilt and sent along.
                        val hasNewArtifacts = pageMessages.any {
                            !knownMergeKeys.contains(it.mergeKey) && ArtifactUrlResolver.parseArtifactUrls(it.ext).isNotEmpty()
                        }
                        previousPageUpdates.value = PreviousPageRoundsUpdate(
                            rounds,
                            if (hasNewArtifacts) collectArtifacts(pageMessages) else null,
                        )
                    } else {
                        previousPageUpdates.value = PreviousPageRoundsUpdate(emptyList())
                    }
                    DplLogger.logVerbose(
                        "AccioWork-AIChatStream",
                        "\u66f4\u65e9\u6d88\u606f\u52a0\u8f7d\u5b8c\u6210\uff0ccid=${historyCid()}\uff0c\u5171 $count \u6761, offset=$offset, loadedPageCount=$loadedPageCount, hasMore=${hasMoreHistory.value}",
                    )
                }
            })
            return true
        }
        return false
    }
    fun persistAgentSelection(agentId: String) {
        if (agentId.isBlank()) return
        val current = agentState.value
        // The shown agent is saved as is when its id matches. Otherwise the loaded agent or the
        // runtime's agent list is used, and an unknown id saves nothing.
        if (current != null && current.id == agentId) {
            sessionGateway().saveAgent(linkType, current)
            return
        }
        val agent = loadedAgent?.takeIf { it.id == agentId }
            ?: AccioWorkRuntime.getAgentsFlowFor(linkType).value.firstOrNull { it.id == agentId }
            ?: return
        sessionGateway().saveAgent(linkType, agent)
    }
    fun refreshWorkingDir() {
        // Only a new chat uses the agent's default project directory. A directory already set is
        // kept, and the hint text is refreshed in both cases.
        if (conversationId.isNotEmpty()) return
        if (workingDir.value.isNullOrBlank()) {
            val agent = sessionGateway().observeAgents(linkType).value.firstOrNull { it.id == agentId }
            val dir = agent?.defaultProject?.dir?.trim()
            _workingDir.value = dir ?: ""
        }
        hintText.value = formatWorkingDir(workingDir.value.orEmpty())
    }
    fun requiredPluginIds(): Set<String> =
        agentState.value?.requiredPluginIds?.toSet() ?: emptySet()
    fun bindStreamingState(cid: String) {
        // The previous streaming source is removed before the new one is added, so only the
        // current conversation drives the mediator.
        val previousSource = streamingSource
        if (previousSource != null) {
            streamingState.removeSource(previousSource)
        }
        val source = MessageStore.observeStreaming(cid)
        streamingSource = source
        // The initial streaming value combines the source's flag with SessionStatusStore. A null
        // result keeps the mediator's current value.
        val resolved = streamingTracker.resolve(cid, source.value == true, StreamingStatusStore.statusOf(cid))
        isStreaming = resolved ?: (streamingState.value == true)
        streamingState.addSource(source) { value -> onStreamingChanged(cid, value) }
    }

    private var titleLive3: LiveData<String?>? = null
    val connectorSelection3: LiveData<ConnectorSelection?> = connectorSelectionData
    val canSend3: LiveData<Boolean> get() = canSendState
    lateinit var currentTempCid: LiveData<TempConversationState>
    var pendingText: String? = null
    private var optionUserSelected: Boolean = false
    var awaitingBinding = false
    private var bypassSandboxEnabled = false
    val isBypassSandbox: Boolean
        get() = bypassSandboxEnabled
    /**
     * Picks the model with the given id from the gateway's list; falls back to the default model id
     * and builds a placeholder entry when the id is not listed.
     */
    fun applySelectedModel(modelId: String?, displayName: String?) {
        val id = modelId?.takeIf { it.isNotBlank() } ?: ModelOption.DEFAULT.id
        val models = sessionGateway.observeModels(linkType).value
        // Example: id "m1" missing from the list and no display name gives a placeholder named
        // "m1". The default id takes the default model's name instead.
        val model = models.firstOrNull { it.id == id } ?: run {
            val name = displayName?.takeIf { it.isNotBlank() }
                ?: if (id == ModelOption.DEFAULT.id) ModelOption.DEFAULT.name else id
            ModelOption(id, name, isDefault = id == ModelOption.DEFAULT.id)
        }
        // postValue lets this run off the main thread. The resolver may replace the model before
        // it is published.
        selectedModel.postValue(ModelSelectionResolver.resolveModel(model, models, linkType))
    }
    fun isReady(): Boolean {
        // Returns awaitingBinding as it stands.
        return awaitingBinding
    }
    fun rememberClientId(cid: String) {
        recentClientIds.add(cid)
    }
    fun syncSelectedAgent() {
        val aid = getEffectiveAgentId()
        saveSelectedAgent(aid)
    }
    fun selectConversationOption(optionId: String?, displayName: String?) {
        // The pending option id is resolved against the chosen option. optionUserSelected follows
        // whether the binding counts as resolved, and the catalog is read again for the badge.
        val binding = HistoryConversationOptionBinding.unresolved(pendingConversationId)
            .resolveOption(optionId, displayName)
        pendingConversationId = binding.optionId
        optionState.value = binding.optionId?.let { ChatUiState(it, binding.displayName, false) }
        optionUserSelected = binding.resolved
        loadConversationOptions()
    }
    fun postEvent(data: ChatEvent): Boolean {
        return eventChannel.add(data)
    }
    private fun forgetClientId(cid: String) {
        recentClientIds.remove(cid)
    }
    /** Switches the title mediator to the title source of the given conversation. */
    private fun observeConversationTitle(cid: String) {
        titleLive3?.let { titleMediator.removeSource(it) }
        val source = ConversationRepository.observeTitle(cid)
        titleLive3 = source
        val hasTitle = Ref.BooleanRef()
        // The flag is true when the source already holds a title. The first emission then only
        // updates the screen, and later changes are persisted.
        hasTitle.element = !source.value.isNullOrEmpty()
        titleMediator.addSource(source) { title -> onTitleUpdated(hasTitle, cid, title) }
    }
    /** Rebuilds the option state for the selected option from the latest option list. */
    fun refreshOptionState(options: List<AccioWorkConversationOption>) {
        // Without a pending option id the badge is left as is.
        val optionId = pendingConversationId?.takeIf { it.isNotBlank() } ?: return
        val option = options.firstOrNull { it.id == optionId }
        val displayName = option?.displayName?.takeIf { it.isNotBlank() }
            ?: optionState.value?.displayName
        // A missing option, or one not available, marks the badge unavailable. The display name
        // falls back to the previous badge's name.
        val unavailable = !(option != null && option.isAvailable)
        val avatar = option?.avatar?.takeIf { it.isNotBlank() }
        optionState.value = ChatUiState(optionId, displayName, unavailable, avatar)
    }
    fun availableModels(): List<ModelOption> {
        return sessionGateway.observeModels(linkType).value
    }
    /**
     * Resolves the current agent from the gateway's list, the cached agent or [findCurrentAgent].
     * Keeps watching the list when the agent is not listed yet or no working dir is known.
     */
    fun resolveCurrentAgent() {
        agentJob?.cancel()
        if (agentId.isEmpty()) {
            setCurrentAgent(null)
            return
        }
        val listed = sessionGateway.observeAgents(linkType).value.firstOrNull { it.id == agentId }
        // The agent comes from the gateway list, then from the route's agent with the same id,
        // then from the link's last snapshot.
        val resolved = listed ?: agent?.takeIf { it.id == agentId } ?: findCurrentAgent()
        setCurrentAgent(resolved)
        val missingFromList = listed == null
        val missingDir = conversationId.isEmpty() && resolved?.defaultProject?.dir.isNullOrEmpty()
        if (!missingFromList && !missingDir) {
            return
        }
        // The collector keeps applying updates for the agent until the next call cancels agentJob.
        agentJob = scope.launch {
            sessionGateway.observeAgents(linkType).collect { agents ->
                agents.firstOrNull { it.id == agentId }?.let { setCurrentAgent(it) }
            }
        }
    }
    fun applyConversationWorkspacePath(path: String?) {
        // agentType holds the workspace path here. A blank path keeps the previous one and is
        // logged only when no path is known at all.
        val trimmed = path?.trim()
        val previous = agentType
        if (!trimmed.isNullOrEmpty()) {
            agentType = trimmed
        } else if (previous.isBlank()) {
            DplLogger.logError(TAG, "applyConversationWorkspacePath missing path: cid=$conversationId linkType=$linkType")
        }
        // The hint text is posted from the label for the path now held.
        hintText.postValue(resolveWorkspacePath(agentType))
        // A VPS conversation whose workspace changed must re-render its rounds.
        val shouldRefreshRounds = linkType == RcLinkType.VPS && !trimmed.isNullOrEmpty() &&
            trimmed != previous && cachedMessages.isNotEmpty()
        val cid = conversationId
        // For VPS with a usable repository, the binding for the new path is looked up. A
        // relocation cancels the conversation's artifact prefetch.
        if (linkType == RcLinkType.VPS && !trimmed.isNullOrEmpty() && cid.isNotBlank() &&
            artifactRepository.isAvailable()
        ) {
            val relocation = artifactRepository.findWorkspaceBinding(cid, trimmed)
            if (relocation != null) {
                artifactPrefetcher.cancelConversation(cid)
            }
            scope.launch {
                if (shouldRefreshRounds) {
                    showRounds(filterRounds(cachedMessages))
                }
            }
            return
        }
        if (shouldRefreshRounds) {
            showRounds(filterRounds(cachedMessages))
        }
    }
    fun observeBypassSandbox() {
        // Replaces any previous collector. The collector only caches the runtime's flag, which
        // isBypassSandbox reads.
        bypassSandboxJob?.cancel()
        bypassSandboxJob = scope.launch {
            AccioWorkRuntime.bypassSandboxFlow.collect { enabled ->
                bypassSandboxEnabled = enabled
            }
        }
    }
    /**
     * Returns the working directory of the conversation, falling back to the current agent's
     * default project dir; an empty string when neither is known.
     */
    fun resolveWorkingDir(): String {
        // A path already cached in agentType is returned as is. Otherwise the agent's trimmed
        // default project directory is cached and returned, or an empty string when there is none.
        if (agentType.isNotBlank()) {
            return agentType
        }
        val agent = sessionGateway.observeAgents(linkType).value.firstOrNull {
            it.id == agentId
        }
        val dir = agent?.defaultProject?.dir?.trim().orEmpty()
        if (dir.isNotEmpty()) {
            agentType = dir
        }
        return agentType
    }
    fun updateBypassSandbox(value: Boolean, onDeviceOffline: () -> Unit, onError: (String) -> Unit) {
        // An unavailable PC calls onDeviceOffline and starts nothing. Otherwise the update runs in
        // the background and reports errors through onError.
        if (isPcOffline()) {
            onDeviceOffline()
            return
        }
        scope.launch {
            updateBypassSandbox(value, onError)
        }
    }
    fun setCurrentAgent(current: AgentVO?) {
        val previous = agentState.value
        agentState.value = current
        // Playback is reset and the working directory refreshed whenever the agent changes.
        playbackController.reset()
        refreshWorkingDir()
        // Rounds carry agent names and avatars. When the first agent resolves and messages are
        // cached, history is rebuilt so those rounds pick up the agent.
        if (previous == null && current != null && cachedMessages.isNotEmpty()) {
            restoreHistory()
        }
        if (current != null) {
            val optionId = pendingConversationId
            if (optionId != null && optionId.isNotBlank()) {
                loadConversationOptions()
            }
        }
    }
    fun observeConversationOptionCatalog() {
        optionCatalogJob?.cancel()
        // Every catalog update re-applies the pending option, so a badge fills in once the catalog
        // arrives.
        optionCatalogJob = scope.launch {
            ConversationOptionsCache.updates.collect {
                loadConversationOptions()
            }
        }
    }
    /**
     * Resolves a gallery image: a cached artifact file first, then the CDN url, then a local file
     * fetched through the artifact repository.
     */
    internal suspend fun resolveGalleryImage(
        cid: String,
        linkType: RcLinkType,
        root: String,
        ref: ArtifactRef
    ): GalleryLauncher.Image? {
        if (!artifactRepository.isAvailable()) return null
        val cdnUrl = ref.cdnUrl?.takeIf { it.isNotEmpty() }
        // A cached file is returned together with the CDN url. Without a cache, a CDN url alone is
        // used before the workspace file is fetched.
        artifactRepository.lookupCachedFile(cid, ref)
            ?.let { return GalleryLauncher.Image(cdnUrl, it, true) }
        if (cdnUrl != null) {
            return GalleryLauncher.Image(cdnUrl, isAiGenerated = true)
        }
        val request = artifactRepository.createRequest(cid, linkType, ref, root)
        val localPath = artifactRepository.getLocalFile(request)
        if (localPath != null) {
            return GalleryLauncher.Image(localPath = localPath, isAiGenerated = true)
        }
        return null
    }

    var catalogJob: Job? = null
    var pendingSessionModelId: String? = null
    var storeObserver: Observer<List<ChatMessage>>? = null
    var storeMessages: LiveData<List<ChatMessage>>? = null
    var cleared: Boolean = false
    var historyRevision: Long = 0L
    var loading: Boolean = false
    internal var pendingFirstTurnCoordinator: PendingFirstTurnCoordinator.Submission? = null
    var pendingModelHydration: Boolean = false
    var renderGeneration: Long = 0L
    val connectorMutex: Mutex = Mutex()
    val roundTracker = RoundTracker()
    val handledIds = HashSet<String>()
    val renderTracker = RenderTracker()
    val previousPageRoundsData = MutableLiveData<PreviousPageRoundsUpdate>()
    val isLoadingLive: LiveData<Boolean> = MutableLiveData()
    val busyData: MutableLiveData<Boolean> = MutableLiveData()
    val _loadFailure: MutableLiveData<String?> = MutableLiveData()
    val canSendLive: LiveData<Boolean> = MutableLiveData()
    val panelStateData: MutableLiveData<PanelState> = MutableLiveData()
    val chatErrorData: MutableLiveData<ChatError> = MutableLiveData()
    private lateinit var lazyDelegate: Lazy<Any>
    val toggleState: MutableLiveData<Boolean> = MutableLiveData()
    val subtitleLive: LiveData<String> = MutableLiveData()
    val pendingEvents: PendingEventQueue<PendingEvent> = PendingEventQueue()
    fun applyRouteConnector(route: AIChatRoute) {
        // Applies the route's session model. A model missing from the list gets a placeholder with
        // the route's display name.
        val modelId = route.sessionModel?.takeIf { it.isNotBlank() } ?: return
        val fallback = sessionGateway().observeModels(linkType).value
            .firstOrNull { it.id == modelId }
            ?: ModelVO(
                id = modelId,
                name = route.sessionModelDisplayName?.takeIf { it.isNotBlank() }
                    ?: if (modelId == ModelVO.DEFAULT.id) ModelVO.DEFAULT.name else modelId,
                isDefault = modelId == ModelVO.DEFAULT.id,
            )
        selectedModel.value = ModelSelectionResolver.resolveModel(
            fallback,
            sessionGateway().observeModels(linkType).value,
            linkType,
        )
        // A non-default model is marked as still waiting for hydration.
        pendingModelHydration = modelId != ModelVO.DEFAULT.id
    }
    fun observeUiState(): LiveData<ChatUiState> { return uiState }
    fun observeConnectorState(): StateFlow<LinkReadinessState> = sessionGateway().observeLinkState(linkType)
    fun openRoute(route: AIChatRoute) {
        val cid = route.conversationId.orEmpty()
        // For an existing conversation, a model hinted by the cached conversation list is applied
        // first. The detail request then fills in agent, model and connector.
        if (cid.isNotEmpty()) {
            val hinted = AccioWorkServices.featureCoordinator
                .getCachedConversations(linkType)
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
        // For a new chat the route's model is applied. Without one, the agent's default model is
        // forced, and the working directory is refreshed.
        applyRouteConnector(route)
        if (route.sessionModel.isNullOrBlank()) {
            refreshAgent(force = true)
        }
        refreshWorkingDir()
    }
    fun resolveWorkspacePath(path: String): String {
        // The label is built from the path, the agent id and the localized default workspace name.
        return WorkspacePathParser.labelFor(
            path,
            agentId,
            AccioWorkRuntime.getLocalizedString(R.string.work_workspace_default),
        )
    }
    fun getPendingModelId(): String? {
        return pendingSessionModelId
    }
    fun observeMessageAgentCatalog() {
        catalogJob?.cancel()
        val current = linkType
        // The link and revision are captured. A catalog refresh is requested while the collector
        // applies agent snapshots.
        val revision = contextRevision
        coroutineScope.launch {
            AccioWorkServices.featureCoordinator.refreshAgentCatalog(current)
        }
        catalogJob = coroutineScope.launch {
            sessionGateway().observeAgents(current)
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
        // A first turn is sent only after the pending submission ended without error and the route
        // still matches. Otherwise the unavailable message is shown.
        val submission = pendingFirstTurn?.state?.value
        if (submission == null || !(submission.isTerminal && submission.error == null) || !matchesCurrentRoute(pendingRoute)) {
            _loadFailure.value = AccioWorkRuntime.getLocalizedString(R.string.work_cloud_agent_unavailable)
            return false
        }
        // With no content and no attachments, nothing is sent.
        if (content.isBlank() && attachments.isEmpty()) return false

        // The temporary conversation is cleared and agent state reset. The workspace path comes
        // from the route before the turn is submitted with the route as attribution.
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
            resolveModel(),
            pendingRoute,
        )
        return true
    }
    fun getTitle(): LiveData<String> {
        return titleLive
    }
    fun observeConversationStore() {
        // The old observer is removed and streaming is rebound before the new cid is read. Queued
        // events for that cid are dropped.
        removeChatObserver()
        syncConversationState()
        val cid = currentConversationId()
        pendingEvents.removeWhere { matchesConversation(cid, it) }
        if (cid.isBlank()) {
            return
        }
        ChatLogger.log("AccioWork-ChatFlow", "[CHAT_FLOW][ViewModel] observe_store_start cid=$cid")
        val observer = Observer<List<ChatMessage>> { messages -> onStoreEmission(cid, messages) }
        storeObserver = observer
        messagesObserver = observer
        val messages = ConversationRepository.observeMessages(cid)
        storeMessages = messages
        messagesSource = messages
        // observeForever keeps the observer active without a lifecycle. detachMessagesObserver,
        // through removeChatObserver, removes it again.
        messages.observeForever(observer)
        syncConversationState()
    }
    fun reloadConnectors() {
        scope.launch { AccioWorkServices.featureCoordinator.refreshConnectors(linkType) }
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
        // Conversation, link, revision and execution key are captured. Each save runs under
        // connectorMutex, so saves finish one at a time.
        val revision = connectorRevision
        val contextKey = sessionGateway().buildExecutionKey(type)
        coroutineScope.launch {
            connectorMutex.withLock {
                // Skip the save when the link or the connector state moved on meanwhile.
                if (!isSameRemoteLink(cid, this@AIChatViewModel, contextKey, type) || revision != connectorRevision) {
                    return@withLock
                }
                sessionGateway().updateConversationConnectorSelection(type, cid, value)
                    .onSuccess {
                        // A successful save is recorded as the saved selection. Only an unchanged
                        // revision clears the saving flag and refreshes the ready state.
                        if (isSameRemoteLink(cid, this@AIChatViewModel, contextKey, type)) {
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
                        // A failure on the same link and revision restores the saved selection and
                        // shows the error. The ready state is then refreshed.
                        if (isSameRemoteLink(cid, this@AIChatViewModel, contextKey, type) && revision == connectorRevision) {
                            savingConnectorSelection = false
                            currentConnectorSelection = savedConnectorSelection
                            connectorSelectionData.value = currentConnectorSelection
                            _loadFailure.value = AccioWorkRuntime.describeError(error)
                            updateConnectorState()
                        }
                    }
            }
        }
    }

    val canSendState: MediatorLiveData<Boolean> = MediatorLiveData<Boolean>()
    val sessionState: LiveData<SessionHolderState> = MutableLiveData<SessionHolderState>()
    val errorState: MutableLiveData<ChatError> = MutableLiveData<ChatError>()
    val isBusy: LiveData<Boolean> = _isStreaming
    /**
     * distinctUntilChanged passes only real changes, so onPlaybackActiveChanged sees each
     * transition once.
     */
    private val playbackActiveLive: LiveData<Boolean> = isBusy.distinctUntilChanged()
    val attachmentManager: AttachmentManager = AttachmentManager()
    val errorMessageLive: LiveData<String?> =
        errorState.map { err -> err?.message }
    val renderCompleteEvents: EventChannel<RenderCompleteData> = EventChannel()
    val sendingObserver: Observer<Boolean> =
        Observer { sending ->
            if (sending == true) {
                playbackController.takeCompletedRounds().forEach(::renderRound)
            }
        }
    fun artifactThumbnailRequest(ref: ArtifactRef): MarkdownImageSource {
        val conversationId2 = conversationId
        val linkType2 = linkType
        val quickSourceUrl = ref.cdnUrl?.takeIf { it.isNotBlank() }
        // Without a direct URL, take the newest tool message that belongs to the artifact.
        val sourceUrl = quickSourceUrl ?: MessageStore.getMessages(conversationId2).asReversed()
            .firstNotNullOfOrNull { message ->
                if (message.role != Role.TOOL) return@firstNotNullOfOrNull null
                val callId = ref.callId
                when {
                    !callId.isNullOrEmpty() && message.toolCallId == ref.callId ->
                        ArtifactUrlResolver.findUrlForPath(
                            ref.resolvedPath,
                            ArtifactUrlResolver.parseArtifactUrls(message.ext)
                        )

                    (message.messageId ?: message.id) == ref.sourceMessageId ->
                        ArtifactUrlResolver.findUrlForPath(
                            ref.resolvedPath,
                            ArtifactUrlResolver.parseArtifactUrls(message.ext)
                        )

                    else -> null
                }
            }
        // The loader lambda fetches the thumbnail later. When that fetch returns null, the image
        // falls back to a pending VPS workspace source.
        return MarkdownImageSource(
            conversationId2, ref.resolvedPath, sourceUrl, ref.contentVersion
        ) {
            artifactThumbnailRequest(conversationId2, ref, linkType2, sourceUrl)
                ?: ImageSource.PendingVpsWorkspace(ref.resolvedPath)
        }
    }
    fun getConversationTitle(): LiveData<String> {
        return titleLive
    }
    fun observeModelCatalog() {
        modelCatalogJob?.cancel()
        // The collector keeps the current model. A model is taken from the list only when none is
        // selected.
        modelCatalogJob = scope.launch {
            getSessionGateway().observeModels(linkType).collect { models ->
                val resolved = selectedModel.value ?: models.firstOrNull()
                resolved?.let { selectedModel.value = it }
            }
        }
    }
    fun attachObservers() {
        // isActive keeps the observers from being registered twice. onCleared removes them under
        // the same flag.
        if (isActive) return
        PermissionRequestStore.getLiveRequests().observeForever(permissionRequestsObserver)
        isBusy.observeForever(sendingObserver)
        playbackActiveLive.observeForever(playbackObserver)
        isActive = true
    }
    fun getFileRequest(): LiveData<FileAction> {
        return fileRequestLive
    }
    fun observePluginPanelData(): Flow<Pair<List<ComposePluginItem>, List<String>>> =
        combine(
            getSessionGateway().getRuntimeState(linkType),
            observeReferencedPluginIds()
        ) { items, ids -> combinePluginPanelData(items, ids) }
    fun selectModel(model: ModelVO) {
        // A user pick marks the model loaded, so refreshAgent without force no longer replaces it.
        // The pick is also appended to the selection history.
        agentLoaded = true
        selectedModel.value = model
        modelPicks += model
        if (conversationId.isEmpty()) return

        // For an existing conversation the model is saved remotely. A failure is logged and shown
        // as a ChatError.
        scope.launch {
            getSessionGateway().updateConversationModel(
                linkType, conversationId,
                model.id, model.name
            ).onFailure { t ->
                DplLogger.logError(
                    STREAM_LOG_TAG,
                    "updateConversationModel failed\n${t.stackTraceToString()}"
                )
                errorState.value = ChatError(AccioWorkRuntime.describeError(t))
            }
        }
    }
    override fun onCleared() {
        super.onCleared()
        // Playback, artifact state, attachments and the pending send are cleared before the scopes
        // are cancelled.
        playbackController.reset()
        clearImageArtifact()
        attachmentState.clear()
        cancelPendingSend()
        scope.cancel()
        workScope.cancel()
        coroutineScope.cancel()
        chatScope.cancel()
        uiScope.cancel()
        // The store observer and the registered forever-observers are removed, so the stores no
        // longer hold this view model.
        removeChatObserver()
        if (isActive) {
            PermissionRequestStore.getLiveRequests().removeObserver(permissionRequestsObserver)
            isBusy.removeObserver(sendingObserver)
            playbackActiveLive.removeObserver(playbackObserver)
            isActive = false
        }
    }
    /**
     * Sends the first turn of a pending conversation.
     * [send] performs the request and reports whether the server accepted the turn.
     */
    suspend fun attemptPcFirstTurnSend(
        conversationId: String,
        clientId: String,
        content: String,
        send: suspend () -> Boolean
    ): Result<Boolean> {
        // The revision is captured before the send. An error is reported only if the conversation
        // and revision are still current.
        val revision = contextRevision
        return try {
            Result.success(send())
        } catch (error: CancellationException) {
            if (pendingClientId == clientId) {
                cancelPendingSend()
            }
            markSendFailed(conversationId, clientId)
            throw error
        } catch (error: Exception) {
            if (pendingClientId == clientId) {
                cancelPendingSend()
            }
            markSendFailed(conversationId, clientId, error, revision)
            if (revision == contextRevision && this.conversationId == conversationId) {
                reportDiagnostic(content, "send_failed", "send")
            }
            Result.failure<Boolean>(error)
        }
    }
    fun observeHasMoreHistory(): LiveData<Boolean> {
        return hasMoreHistory
    }
    fun observeReferencedPluginActive(
        isActive: (List<ComposePluginItem>, List<String>) -> Boolean
    ): Flow<Boolean> =
        combine(
            getSessionGateway().getRuntimeState(linkType),
            observeReferencedPluginIds()
        ) { items, ids -> referencedPluginActive(items, ids, isActive) }
    fun bindChannel(key: SourcingSelectionKey, channelKey: String) {
        // Stores the channel key under the sourcing selection key in the attachment state.
        attachmentState.add(key, channelKey)
    }
    fun resolveSelectedModel(): RenderCompleteData? {
        val conversationId2 = conversationId.takeIf { it.isNotEmpty() } ?: return null
        val messages = MessageStore.getMessages(conversationId2)
        if (messages.isEmpty()) return null
        val assistant = messages.findLast { it.role == Role.ASSISTANT }
        // The qa id comes from the last assistant message, or from the last message when there is
        // no assistant message.
        val qaId = if (assistant != null) {
            assistant.messageId ?: assistant.id
        } else {
            messages.last().messageId ?: messages.last().id ?: ""
        }
        val lastTurn = messages.findLast { it.role == Role.USER }
        val traceId = lastTurn?.requestId?.takeUnless { it.isBlank() }
        // Without a request id on the last user turn, the input is marked for cleaning.
        val shouldCleanInput = traceId == null
        // isSeenConversation removes the cid, so user_stopped is reported once. A failed assistant
        // gives error, and anything else gives completed.
        val reason = when {
            isSeenConversation(conversationId2) -> "user_stopped"
            assistant?.status == Status.FAILED -> "error"
            else -> "completed"
        }
        return RenderCompleteData(
            conversationId2, messages.size, qaId,
            traceId, shouldCleanInput, reason
        )
    }
    fun canLoadMoreHistory(): Boolean {
        // An unset value counts as true.
        return _hasMoreHistory.value ?: true
    }
    fun observeReferencedPluginIds(): Flow<List<String>> =
        combine(activeCidFlow, conversationIdFlow) { activeCid, cid -> activeCid to cid }
            .flatMapLatest { (activeCid, cid) ->
                getSessionGateway().observePluginSelections(linkType, activeCid, cid)
            }
    fun resolveModel(): ModelVO {
        val candidate = selectedModel.value ?: ModelVO.DEFAULT
        // The membership resolver may swap the model for one the account may use. A changed model
        // is posted back to the selection.
        val resolved = AccountMembershipCache.resolveModel(
            candidate, getSessionGateway().observeModels(linkType).value, linkType
        )
        if (resolved != candidate) {
            selectedModel.postValue(resolved)
        }
        return resolved
    }
    fun buildRoundsFromMessages(
        sdkMessages: List<ChatMessage>,
        forceNonStreaming: Boolean
    ): List<ChatRound> {
        // forceNonStreaming treats the build as idle, as previous-page loads do.
        val sending = if (forceNonStreaming) false else isBusy.value == true
        val activeCid = activeConversationId
        val conversationId2 = conversationId
        val linkType2 = linkType
        // associate keeps the last pair for a repeated id. The gateway's entry therefore wins over
        // the current agent for the same id.
        val agentsById = (listOfNotNull(agentState.value) + getSessionGateway().observeAgents(linkType).value)
            .associate {
                it.id to ChatRoundAgentInfo(
                    it.id, it.name,
                    it.avatarUrl, it.avatar, it.agentType
                )
            }
        val artifactCacheKeys = stoppedTurnStore.loadStoppedKeys(
            AccountSession.getInstance().accountId, linkType,
            conversationId
        )
        val buildContext = ChatRoundBuildContext(
            conversationId2, sending, linkType2,
            agentsById, artifactCacheKeys
        )

        val result = messageBuffer.buildRounds(
            sdkMessages, buildContext, buildRoundsWorkspaceResolver()
        )
        val rounds = result.rounds
        // The round states are kept for render-complete matching.
        agentCache = result.roundStates

        if (!sending) return rounds
        // While sending, the last round is kept only if it is the active one and still streaming.
        val lastRound = rounds.lastOrNull()
        if (lastRound != null) {
            val info = agentCache[lastRound.id]
            if (lastRound.id == activeCid && (info == null || info.isStreaming)) {
                return rounds
            }
            dismissedRoundIds.add(lastRound.id)
        }
        return rounds
    }
    /**
     * AI chat business logic ViewModel.
     */

    var activeSessionId: String? = null
    /**
     * The attachment state also serves as the sourcing selection store, so getStoredValue reads
     * what bindChannel wrote.
     */
    private val sourcingSelectionStore: SourcingSelectionStore = attachmentState
    fun getStoredValue(key: SourcingSelectionKey): String? =
        sourcingSelectionStore.get(key)
    // Sent with the next chat request
    private var senderAgentName: String? = null
    private var fieldCompletionTimeoutJob: Job? = null
    private var collectJob: Job? = null
    private var syncJob: Job? = null
    private var vpsCompensationObserved = false
    private var modelCatalogJob: Job? = null
    private var skillsJob: Job? = null
    private var optionCatalogJob: Job? = null
    private var bypassSandboxJob: Job? = null
    val error: MutableLiveData<String> = MutableLiveData()
    fun isPlaying(): Boolean = playbackController.hasActivePlayback
    fun releasePendingFirstTurn() {
        // Without a pending first turn nothing happens. Otherwise the submission is cancelled by
        // its temporary id.
        val pendingTurn = pendingFirstTurn ?: return
        AccioWorkServices.pendingFirstTurnCoordinator.cancelByTemporaryId(pendingTurn.temporaryConversationId)
    }
    fun observeSkills() {
        skillsJob?.cancel()
        // Without an agent id the skill collector stays stopped.
        if (agentId.isEmpty()) {
            return
        }
        skillsJob = scope.launch {
            // Skills are rebuilt whenever the status map, runtime state or plugin selection
            // changes.
            combine(
                sessionGateway.observeStatusMap(linkType),
                sessionGateway.getRuntimeState(linkType),
                observeReferencedPluginIds()
            ) { agentSkills, userSkills, selectedSkillIds ->
                combineSkills(agentSkills, userSkills, selectedSkillIds, this@AIChatViewModel)
            }.collect { skillOptions ->
                SkillsCollector(this@AIChatViewModel).emit(skillOptions)
            }
        }
    }
    fun observeVpsActiveCompensation() {
        // Observed once per view model. Later calls return at once.
        if (vpsCompensationObserved) {
            return
        }
        vpsCompensationObserved = true
        scope.launch {
            sessionGateway.observeVpsStatus().collect { status ->
                onVpsSandboxStatusChanged(status)
            }
        }
    }
    fun observeVpsSandboxStatus(): StateFlow<VpsSandboxStatus?> = getSessionGateway().observeVpsStatus()
    /**
     * Finishes the playback of the streaming round that [data] belongs to, if it is in the
     * current conversation and the conversation's messages are still the cached ones.
     */
    fun onRenderComplete(data: RenderCompleteData): Boolean {
        if (data.conversationId != getConversationId()) {
            return false
        }
        // The store must still hold the cached list, so a changed conversation does not complete
        // old playback.
        if (cachedMessages != MessageStore.getMessages(getConversationId())) {
            return false
        }
        // Match by request id when the data carries one, otherwise by message id
        val key = agentCache.entries.firstOrNull { (_, entry) ->
            val messageId = entry.message.messageId ?: entry.message.id
            // Example: data with request id "req-9" matches the streaming entry whose request id
            // is "req-9". Without a request id, the message id is compared instead.
            entry.isStreaming && if (data.requestId != null) {
                entry.requestId == data.requestId
            } else {
                messageId == data.messageId
            }
        }?.key ?: return false
        return playbackController.complete(key)
    }
    internal suspend fun sendChatWithDeferredFields(
        tempCid: String,
        clientId: String,
        content: String,
        attachments: List<Attachment>,
        skills: List<String>,
        referencedPluginIds: List<String>,
        selectedModel: ModelVO,
        selectedConnectorSelection: ConnectorSelection?
    ): Boolean {
        val effectiveWorkspacePath = resolveWorkspacePath().takeIf { !it.isBlank() }

        // The pending temp and client ids are set before the send, so an ack that arrives early
        // still matches.
        pendingTempCid = tempCid
        pendingClientId = clientId
        bindClient(clientId)

        val sent = try {
            getSessionGateway().sendChat(
                SendChatInput(
                    linkType,
                    agentId.trim().takeIf { it.isNotEmpty() },
                    content,
                    null,
                    getRouteKey()?.trim()?.takeIf { it.isNotEmpty() },
                    attachments,
                    skills,
                    selectedModel.nameKey,
                    referencedPluginIds,
                    clientId,
                    effectiveWorkspacePath,
                    conversationOptionId = pendingConversationId,
                    selectModelName = selectedModel.name,
                    connectorSelection = selectedConnectorSelection,
                    onboardingReferenceId = attributionSourceId
                )
            )
        } catch (e: Throwable) {
            // A thrown send clears the pending ids and the client registration before the error is
            // rethrown.
            pendingTempCid = null
            pendingClientId = null
            getSessionGateway().removeClient(clientId)
            throw e
        }
        if (sent) {
            attributionSourceId = null
        }
        // A refused send also clears the pending state. Only an accepted send consumes the
        // onboarding reference.
        if (!sent) {
            pendingTempCid = null
            pendingClientId = null
            getSessionGateway().removeClient(clientId)
            return false
        }

        // Give up waiting for field completion after 30s
        fieldCompletionTimeoutJob?.cancel()
        fieldCompletionTimeoutJob = scope.launch {
            // After 30 seconds without an ack the send is failed. An ack, a failure or
            // cancelPendingSend cancels this timer first.
            delay(30_000)
            onFieldCompletionFailed(
                WsFrameDispatcher.FieldCompletionFailure(
                    "FIELD_COMPLETION_TIMEOUT",
                    AccioWorkRuntime.getLocalizedString(R.string.work_conversation_create_failed_no_id),
                    clientId,
                    null
                )
            )
        }

        // The temporary conversation is treated as streaming until field completion or failure.
        SessionStatusStore.beginOptimisticSend(tempCid)

        val logAgentId =
            if (agentId.isBlank()) "none"
            else agentId
        DplLogger.logInfo(
            STREAM_LOG_TAG,
            "sendChatWithDeferredFields: sent tempCid=$tempCid clientId=$clientId agentId=$logAgentId agentType=${getRouteKey().orEmpty()} linkType=$linkType"
        )

        return true
    }
    internal fun onFieldCompletionFailed(result: WsFrameDispatcher.FieldCompletionFailure) {
        val tempCid = pendingTempCid ?: return
        val pendingClientId = pendingClientId
        // A failure for another client is ignored. A null client id on either side counts as a
        // match.
        if (pendingClientId != null && result.clientId != null && result.clientId != pendingClientId) {
            return
        }

        this.pendingTempCid = null
        this.pendingClientId = null

        fieldCompletionTimeoutJob?.cancel()
        fieldCompletionTimeoutJob = null

        lastRequestId = null

        if (pendingClientId != null) {
            getSessionGateway().removeClient(pendingClientId)
        }

        // Streaming ends and the optimistic send closes as failed for the temporary id.
        MessageStore.setStreaming(tempCid, false)
        SessionStatusStore.endOptimisticSend(tempCid, false, "field-completion-failed")

        // Mark the last user message as failed
        val list = MessageStore.getMessages(tempCid)
        val lastUserMsg = list.lastOrNull { it.role == Role.USER }
        lastUserMsg?.let {
            val failedMsg = it.copy(status = Status.FAILED)
            MessageStore.upsertMessage(tempCid, failedMsg)
        }

        DplLogger.logDebug(STREAM_LOG_TAG, "onFieldCompletionFailed: errorCode=${result.errorCode} tempCid=$tempCid msg=${result.errorMessage.orEmpty()}")
        val displayName = result.errorMessage?.takeIf { !it.isBlank() }
            ?: AccioWorkRuntime.getLocalizedString(R.string.work_conversation_create_failed_no_id)
        error.value = displayName
    }

    private var historyCursor: String? = null
    private var historyHasMore: Boolean = false
    /**
     * Returns agentId under this name, so stopStreaming and refreshSkillsForPanel pass the agent
     * id.
     */
    internal val lastContent: String get() = agentId
    internal var pendingAgentId: String? = null
    private var draftText: String? = null
    private var awaitingReply: Boolean = false
    // 发送前从 DraftStore 读取的联动提示
    private var connectorHint: String? = null
    // 为 true 时非 CID- 会话的发送被拦下，改为展示绑定提示
    private var bindingRequired: Boolean = false
    private val bindingPromptVisible = MutableLiveData<Boolean>()
    val connectorSelections: LiveData<ConnectorSelection> = connectorSelectionState
    private val connectorCardVisibility: MutableLiveData<Boolean> = MutableLiveData()
    val connectorCardVisible: LiveData<Boolean> = MutableLiveData()
    private val draftClientMsgId: MutableLiveData<String> = MutableLiveData()
    val roundState: LiveData<ChatRoundState> = MutableLiveData()
    private val permissionRequestList: MutableLiveData<List<PermissionRequestStore.PermissionRequest>> = MutableLiveData()
    private val linkActionLive: MutableLiveData<ChatLinkAction> = MutableLiveData()
    private val lazyHolder: Lazy<*> = lazy { Unit }
    private val hintBannerVisibility: MutableLiveData<Boolean> = MutableLiveData()
    private val uiEvents: UiEventChannel<ChatUiEvent> = UiEventChannel()
    fun sendMessage(
        content: String,
        attachments: List<Attachment>,
        skills: List<String>,
        referencedPluginIds: List<String>? = null,
        retryAfterBindingCheck: (() -> Unit)? = null,
    ): Boolean {
        // 回复进行中时不允许再次发送
        if (isBusy.value == true || isResponding() || isPlaying()) {
            errorMessage.value = AccioWorkRuntime.getLocalizedString(R.string.work_send_blocked_reply_in_progress)
            return false
        }

        val currentRoute = currentRoute
        if (currentRoute != null && !matchesCurrentRoute(currentRoute)) {
            errorMessage.value =
                AccioWorkRuntime.getLocalizedString(R.string.work_cloud_agent_unavailable)
            return false
        }

        // A VPS conversation with a live first-turn submission is still being created, so the send
        // is refused with a loading message.
        if (linkType == RcLinkType.VPS &&
            AccioWorkServices.pendingFirstTurnCoordinator.hasLiveSubmission(conversationId)
        ) {
            errorMessage.value =
                AccioWorkRuntime.getLocalizedString(R.string.work_loading)
            return false
        }
        // 设备绑定检查：未绑定时记住发送动作，绑定完成后继续发送。
        val continuation: () -> Unit = retryAfterBindingCheck
            ?: {
                sendMessage(
                    content = content,
                    attachments = attachments,
                    skills = skills,
                    referencedPluginIds = referencedPluginIds
                )
                Unit
            }
        val bindingCheck = mainThreadRunner
        if (bindingCheck != null && !bindingCheck(continuation)) return false
        if (!conversationId.startsWith("CID-") && bindingRequired) {
            bindingPromptVisible.value = true
            return false
        }
        // The connect id list is copied, so later edits of the selection do not change this send.
        val sendConnectorSelection = connectorSelection.value?.let { selection ->
            selection.copy(
                ali1688ConnectIds = selection.ali1688ConnectIds?.toList(),
            )
        }

        // 非 CID- 会话：每次发送前刷新联动提示，hasToken 为 true 时本次跳过。
        if (!conversationId.startsWith("CID-")) {
            // hasToken set by an empty device entry skips the hint export once and is then
            // cleared.
            if (hasToken.value == true) {
                hasToken.value = false
            } else {
                val draftKey = DraftStore.buildConnectorKey(linkType)
                val appCtx = draftKey?.let { AccioWorkRuntime.appContext() }
                connectorHint = if (draftKey != null && appCtx != null) {
                    DraftStore(appCtx).exportHandoff(draftKey)
                } else {
                    null
                }
            }
        }

        // Pending 首轮已就绪且无失败时，走首轮发送路径。
        val firstTurnState = pendingFirstTurn?.state?.value
        if (firstTurnState != null && firstTurnState.isTerminal && firstTurnState.error == null) {
            return sendFirstTurn(
                content = content,
                attachments = attachments,
                skills = skills,
                referencedPluginIds = referencedPluginIds,
            )
        }

        // PC 链路的 pending 会话：仍在等待桌面端配对时拒绝，否则清掉旧的临时会话。
        if (linkType == RcLinkType.PC && conversationId.startsWith("pending-")) {
            // The temp id waiting for field completion blocks the send. Any other temp id is
            // cleared first, and the send continues as a new chat.
            if (pendingTempCid == conversationId) {
                errorMessage.value =
                    AccioWorkRuntime.getLocalizedString(R.string.work_pairing_waiting_desktop)
                return false
            }
            MessageStore.clearConversation(conversationId)
            setDraftText("")
            conversationIdFlow.value = ""
        }
        if (isPcOffline()) {
            reportUploadStage(
                content = content,
                stage = "environment_not_ready",
            )
            errorMessage.value = getDeviceStatusMessage()
            return false
        }
        // 用户主动发消息，收起提示卡。
        if (connectorCardVisibility.value == true) connectorCardVisibility.value = false
        if (hintBannerVisibility.value == true) hintBannerVisibility.value = false
        // A new chat also needs its option binding resolved before sending.
        if (conversationId.isEmpty() && !checkSendBinding()) {
            reportUploadStage(
                content = content,
                stage = "conversation_option_binding_unresolved",
            )
            return false
        }

        // Without explicit plugin ids, the ids saved for the link and agent are used.
        val pluginIdsForSend = referencedPluginIds ?: resolveConnectorOptions()
        val model = resolveModel()
        // 已有会话 id：直接续聊。
        if (conversationId.isNotEmpty()) {
            sendToConversation(content, attachments, skills, pluginIdsForSend, selectedModel = model)
            return true
        }
        // A PC new chat without an agent id, without field completion and without a pending agent
        // id cannot be sent.
        if (agentId.isEmpty() && linkType == RcLinkType.PC && !sessionGateway.supportsFieldCompletion(linkType) && pendingAgentId == null) {
            reportUploadStage(content, "target_unavailable", "agent")
            DplLogger.logError(
                "AccioWork-AIChatStream",
                "sendMessage: no conversationId and no agentId, abort",
            )
            errorMessage.value =
                AccioWorkRuntime.getLocalizedString(R.string.work_missing_agent_id_error)
            return false
        }

        if (linkType == RcLinkType.VPS) {
            sendToVpsAgent(content, attachments, skills, pluginIdsForSend, model, connectorSelection = sendConnectorSelection)
            return true
        }

        // 新会话：先用临时 id 落本地消息，再异步建会话并发送。
        val tempCid = "pending-" + UUID.randomUUID()
        // The temporary id becomes the conversation id and the store observer follows it.
        setDraftText(tempCid)
        observeHistoryLoading(tempCid)
        startStoreObservation()

        titleMediator.value = TitleFormatter.format(content)
        val clientMsgId = UUID.randomUUID().toString()
        draftClientMsgId.value = clientMsgId
        // The user message is stored under the temporary id with its own client id before the send
        // runs.
        ConversationRepository.appendUserMessage(
            conversationId = tempCid,
            content = content,
            clientId = clientMsgId,
            attachments = attachments,
            refCards = null,
            agentId = agentId.takeUnless(String::isBlank),
        )
        MessageStore.setStreamingIfChanged(tempCid, true)
        startFinalDataObservation()

        scope.launch {
            if (!awaitCanSend()) {
                reportUploadStage(
                    content = content,
                    stage = "environment_not_ready",
                )
                // A link that never became ready drops the temporary conversation and returns the
                // screen to a new chat.
                MessageStore.clearConversation(tempCid)
                if (conversationId == tempCid) {
                    conversationId = ""
                }
                return@launch
            }
            // 等待期间已切走会话，或临时会话已交给配对流程：放弃本次发送。
            if (conversationId != tempCid || pendingTempCid == tempCid) {
                return@launch
            }

            // PC 字段级快路径：失败或已发出时结束，仅未发出时回落到建会话路径。
            if (linkType == RcLinkType.PC && sessionGateway.supportsFieldCompletion(linkType)) {
                val directAgentId = agentId.takeIf { it.isNotBlank() }
                if (directAgentId != null) {
                    sessionGateway.removeAgent(linkType, directAgentId)
                    sessionGateway.savePluginIds(linkType, directAgentId, pluginIdsForSend)
                }
                val pcResult = sendMessageSuspend(tempCid, clientMsgId, content) {
                    sendDirectly(
                        tempCid = tempCid,
                        clientId = clientMsgId,
                        content = content,
                        attachments = attachments,
                        skills = skills,
                        pluginIdsForSend = pluginIdsForSend,
                        selectedModel = model,
                        selectedConnectorSelection = sendConnectorSelection,
                    )
                }
                // A failed fast send was already marked failed. An accepted one waits for field
                // completion, and only a refused one falls through to create a conversation.
                if (pcResult.isFailure) {
                    return@launch
                }
                if (pcResult.getOrThrow()) {
                    return@launch
                }
                DplLogger.logError(
                    "AccioWork-AIChatStream",
                    "sendMessage: deferred-field send failed, fallback to legacy path",
                )
            }

            // The agent id is resolved through the gateway, with the route key as context.
            val resolveAgent = sessionGateway.ensureAgentId(linkType, agentId, readCurrentClientId())
            val resolved = resolveAgent.getOrNull()
            // The conversation may have changed while the agent was resolved.
            if (conversationId != tempCid || pendingTempCid == tempCid) {
                return@launch
            }
            val resolveAgentId = resolved?.agentId
            if (resolveAgentId == null || resolveAgentId.isBlank()) {
                reportUploadStage(content, "target_unavailable", "agent")
                DplLogger.logError(
                    "AccioWork-AIChatStream",
                    "sendMessage: no agentId resolved tempCid=$tempCid linkType=$linkType\n${resolveAgent.exceptionOrNull()?.stackTraceToString().orEmpty()}",
                )
                MessageStore.clearConversation(tempCid)
                conversationId = ""
                errorMessage.value =
                    AccioWorkRuntime.getLocalizedString(R.string.work_missing_agent_id_error)
                return@launch
            }
            // setClientMsgId writes agentId, so the resolved id becomes the view model's agent.
            setClientMsgId(resolveAgentId)
            agentIdFlow.value = resolveAgentId
            sessionGateway.removeAgent(linkType, resolveAgentId)
            sessionGateway.savePluginIds(linkType, resolveAgentId, pluginIdsForSend)
            resolved.agent?.let { resolvedAgent ->
                updateAgent(resolvedAgent)
                agentState.value = resolvedAgent
            }

            // The conversation is created with the working directory as its path, when one is
            // known.
            val localConversationId = resolveConversationKey()
                .takeUnless { it.isBlank() }
            val createInput = CreateConversationInput(
                linkType = linkType,
                agentId = resolveAgentId,
                name = "New conversation",
                sessionModel = model.id,
                sessionModelDisplayName = model.name,
                path = localConversationId,
            )
            val createConversationResult = sessionGateway.createConversation(
                input = createInput,
            )
            if (conversationId != tempCid || pendingTempCid == tempCid) {
                return@launch
            }
            val created = createConversationResult.getOrNull()
            val assistantMessage = created?.rawConversation
            val createdConversationIdInput = created?.conversationId
            if (createdConversationIdInput.isNullOrEmpty()) {
                reportUploadStage(
                    content = content,
                    stage = "conversation_create_failed",
                )
                val createError = createConversationResult.exceptionOrNull()
                DplLogger.logError(
                    "AccioWork-AIChatStream",
                    "createConversation failed\n${createError?.stackTraceToString().orEmpty()}",
                )
                MessageStore.clearConversation(tempCid)
                conversationId = ""
                errorMessage.value = createError?.let { AccioWorkRuntime.describeError(it) }
                    ?: AccioWorkRuntime.getLocalizedString(R.string.work_conversation_create_failed_no_id)
                return@launch
            }
            // Streaming moves to the server id. The plugin draft is migrated to the new
            // conversation before the messages move.
            MessageStore.setStreamingIfChanged(createdConversationIdInput, true)

            val migratedContentDraft = sessionGateway.migratePluginDraftToConversation(
                linkType = linkType,
                agentId = resolveAgentId,
                conversationId = createdConversationIdInput,
            )

            // 优先使用建会话返回的 path，缺省时退回本地值
            setArtifactPath(assistantMessage?.getString("path") ?: localConversationId)

            // 临时 id -> 真实 id：迁移本地消息列表
            MessageStore.moveConversation(tempCid, createdConversationIdInput)
            switchConversation(createdConversationIdInput, true)

            val sendResult = sendMessageSuspend(createdConversationIdInput, clientMsgId, content) {
                sendChatViaGateway(
                    cid = createdConversationIdInput,
                    clientId = clientMsgId,
                    content = content,
                    attachments = attachments,
                    skills = skills,
                    migratedPluginIds = migratedContentDraft,
                    selectedModel = model,
                    selectedConnectorSelection = sendConnectorSelection,
                    agentIdForSend = resolveAgentId,
                    workspacePath = localConversationId,
                )
            }
            // A refused send marks the message failed. A thrown send was already marked inside
            // sendMessageSuspend.
            if (sendResult.isSuccess) {
                if (sendResult.getOrThrow()) {
                    selectedConversationId = null
                    SessionStatusStore.beginOptimisticSend(createdConversationIdInput)
                } else {
                    markSendFailed(
                        createdConversationIdInput,
                        clientMsgId,
                        IllegalStateException(
                            AccioWorkRuntime.getLocalizedString(R.string.work_send_failed_retry),
                        ),
                    )
                }
                if (linkType == RcLinkType.PC) {
                    AccioWorkRuntime.syncDeviceState()
                }
            }
        }
        return true
    }

    // ========== Event System ==========
    private lateinit var events: EventEmitter<ChatEvent>
    private lateinit var connectionEvents: LiveData<ModelVO>
    private var fetchJob: Job? = null
    private val mutex = Mutex()
    private var lastActionTime: Long = 0
    private val errorMessage2 = MutableLiveData<String?>()
    private val attachmentListLive: LiveData<List<PermissionRequestStore.PermissionRequest>> = MutableLiveData(emptyList())
    private val fileRequestMutable = MutableLiveData<FileAction?>()
    private val conversationId2: LiveData<ArtifactState> = artifactState
    private val artifactStateLive = MutableLiveData<ChatLinkAction?>()
    /** Cancel an active new-chat connection before cid exists. */
    fun cancelPendingSend() {
        val clientId = pendingClientId
        pendingTempCid = null
        pendingClientId = null
        fieldCompletionTimeoutJob?.cancel()
        fieldCompletionTimeoutJob = null
        if (clientId != null) {
            getSessionGateway().removeClient(clientId)
        }
    }
    fun getTitleLive(): LiveData<String> = titleLive
    /** Rebinds the pending temp cid to the real cid reported by the server. */
    suspend fun onFieldsCompleted(ack: WsFrameDispatcher.CompletedFields, queryScope: String?) {
        // An ack with no pending temp id or a blank conversation id is ignored.
        val tempCid = pendingTempCid ?: return
        val clientId = pendingClientId
        if (clientId != null && ack.clientId != null && ack.clientId != clientId) {
            DplLogger.logError(
                "AccioWork-AIChatStream",
                "onFieldsCompleted: clientId mismatch, ignore. expected=$clientId actual=${ack.clientId}"
            )
            return
        }
        val cid = ack.conversationId.takeIf { it.isNotBlank() } ?: return
        pendingTempCid = null
        pendingClientId = null
        fieldCompletionTimeoutJob?.cancel()
        fieldCompletionTimeoutJob = null
        // A stop recorded for the temporary id is taken here. Streaming on the server id then
        // starts off.
        val stopRequested = lastRequestId == tempCid
        if (stopRequested) {
            lastRequestId = null
        }
        val isCurrent = conversationId == tempCid
        MessageStore.setStreaming(cid, !stopRequested)
        ConversationStateStore.setLinkType(cid, linkType)
        MessageStore.moveConversation(tempCid, cid)
        // A reported agent replaces agentId. On the current screen the agent's entry is published
        // too.
        ack.agentId?.takeIf { it.isNotBlank() }?.let { newAgentId ->
            getSessionGateway().rememberSelectedAgent(linkType, queryScope, newAgentId)
            agentId = newAgentId
            saveSelectedAgent(newAgentId)
            if (isCurrent) {
                activeCidFlow.value = newAgentId
                AccioWorkRuntime.getAgentsFlowFor(linkType).value.firstOrNull { it.id == newAgentId }?.let { vo ->
                    agent = vo
                    agentState.value = vo
                }
            }
        }
        agentId.takeIf { it.isNotBlank() }?.let { currentAgentId ->
            getSessionGateway().migratePluginDraftToConversation(linkType, currentAgentId, cid)
        }
        // Only the current screen switches to the server id and applies the reported workspace
        // path.
        if (isCurrent) {
            switchConversation(cid, suppressInitialEmptyEmission = true)
            ack.workspacePath?.takeIf { it.isNotBlank() }?.let { applyConversationWorkspacePath(it) }
        }
        // A stop requested before the id was known is sent to the server now.
        if (stopRequested) {
            MessageStore.setStreaming(cid, false)
            SessionStatusStore.setStreaming(cid, false, "user-stop-after-field-completion")
            getSessionGateway().stopConversation(linkType, cid, agentId).exceptionOrNull()?.let { e ->
                DplLogger.logError(
                    "AccioWork-AIChatStream",
                    "stopConversation after field completion failed\n${e.stackTraceToString()}"
                )
            }
        }
        // The client registration is removed under the pending or reported client id.
        getSessionGateway().removeClient(clientId ?: ack.clientId ?: "")
        DplLogger.logDebug("AccioWork-AIChatStream", "onFieldsCompleted: rebound tempCid=$tempCid -> cid=$cid")
        if (linkType == RcLinkType.PC) {
            AccioWorkRuntime.refreshConversations()
        }
    }
    // ========== Connector ==========
    fun getConnectorSelection(): ConnectorSelection? = connectorSelection.value
    fun getLinkType(): RcLinkType = linkType
    fun getArtifactState(): LiveData<ArtifactState> = conversationId2
    fun getPermissionRequests(): LiveData<List<PermissionRequestStore.PermissionRequest>> = attachmentListLive
    // ========== Message Actions ==========
    fun sendMessage(content: String, refCards: List<Map<String, Any>>): Boolean {
        // The send is refused while a reply is active.
        if (isBusy.value == true || isResponding() || isPlaying()) {
            errorMessage.value = AccioWorkRuntime
                .getLocalizedString(R.string.work_send_blocked_reply_in_progress)
            return false
        }
        // The interceptor gets a continuation that repeats this same send.
        if (mainThreadRunner != null && !mainThreadRunner!!.invoke { sendMessage(content, refCards) }) return false
        if (isPcOffline()) {
            reportUploadStageDefault(content, "environment_not_ready")
            errorMessage.value = getDeviceStatusMessage()
            return false
        }
        if (conversationId.isEmpty()) return false
        // Without an agent id the detail is refreshed and the send refused, and the user is asked
        // to retry.
        if (agentId.isBlank()) {
            refreshConversationDetail(conversationId)
            errorMessage.value =
                AccioWorkRuntime.getLocalizedString(R.string.work_loading)
            return false
        }
        if (!checkSendBinding()) {
            reportUploadStageDefault(content, "conversation_option_binding_unresolved")
            return false
        }
        // Attachments and skills are empty. Plugin ids, model and connector come from the current
        // state.
        submitMessage(content, refCards = refCards)
        return true
    }
    fun askAiDeal(product: ProductCardData) {
        // Sends the deal prompt with the product card as the single reference card.
        sendMessage(
            AccioWorkRuntime.getLocalizedString(R.string.work_supplier_ai_deal),
            listOf(product.toJson())
        )
    }
    fun openUrlPreview(url: String, item: ChatItem?) {
        // The item's context, or an empty one, is given the current conversation id before the
        // link is parsed.
        val ctx = (item?.itemContext ?: ItemContext()).copy(conversationId = conversationId)
        artifactStateLive.value = MarkdownLinkHandler.parseLink(
            url,
            ctx,
            linkType,
            resolveWorkspacePath()
        )
    }
    fun clearPendingDialog() {
        fileRequestMutable.value = null
    }
    fun openArtifactPreview(ref: ArtifactRef) {
        val cid = conversationId
        // Without a conversation id there is no workspace to open from, so a not-ready message is
        // shown.
        if (cid.isEmpty()) {
            errorMessage.value = AccioWorkRuntime
                .getLocalizedString(R.string.work_file_preview_not_ready)
            return
        }
        // Images open through the image artifact path, while other files open as workspace files.
        if (FileTypeRegistry.isImageFile(ref.resolvedPath)) {
            openImageArtifact(ref)
            return
        }
        val workspaceRoot = resolveWorkspacePath()
        if (linkType == RcLinkType.VPS && workspaceRoot.isBlank()) {
            DplLogger.logInfo(
                "AccioWork-AIChatStream",
                "openArtifactPreview workspace root blank, defer resolution to preview: cid=$cid"
            )
        }
        requestFileAccess(cid, ref.resolvedPath, "", workspaceRoot)
    }
    /**
     * 以点击的图片为中心，收集当前卡片内的图片 ArtifactRef，打开画廊页。
     */
    fun openArtifactGallery(cardItem: ArtifactCardItem, tappedRef: ArtifactRef) {
        val cid = conversationId
        val lt = linkType
        if (cid.isEmpty()) {
            errorMessage.value = AccioWorkRuntime
                .getLocalizedString(R.string.work_file_preview_not_ready)
            return
        }
        // 从当前 card 收集全部图片
        val localImages = cardItem.artifacts.filter {
            FileTypeRegistry.isImageFile(it.resolvedPath)
        }
        val initialIndex = localImages.indexOf(tappedRef)
        if (initialIndex < 0) {
            // fallback: 找不到就退化为单图预览
            openArtifactPreview(tappedRef)
            return
        }
        scope.launch {
            loadArtifactGallery(lt, cid, initialIndex, localImages)
        }
    }
    fun getUrlPreviewState(): LiveData<ChatLinkAction?> = artifactStateLive
    fun onMessageFeedbackTapped(
        item: MessageToolbarItem,
        clicked: UserFeedback,
        onSaved: (success: Boolean, rating: UserFeedback?, context: Map<String, String>) -> Unit
    ) {
        val cid = item.conversationId
        val messages = MessageStore.getMessages(cid)
        val message = messages.firstOrNull {
            // Only assistant messages can be rated. A missing message stops the call.
            it.id == item.localMessageId && it.role === Role.ASSISTANT
        } ?: return
        // Clicking the rating the message already has clears it to null; clicking another rating
        // sets that one.
        val rating: UserFeedback? = if (message.userFeedback == clicked) null else clicked
        val requestId = ChatFeedbackUtil.findRequestId(message, messages)

        val agentId = message.agentId?.takeIf { it.isNotBlank() } ?: item.agentId
        val agentName = agentId?.let { id ->
            (AccioWorkRuntime.getAgentsFlowFor(linkType).value.firstOrNull { it.id == id }
                ?: agentState.value?.takeIf { it.id == id }
                ?: agent?.takeIf { it.id == id })
                ?.name?.takeIf { it.isNotBlank() }
        }
        val context = AnalyticsReporter.buildMessageParams(
            cid,
            message.messageId.orEmpty(),
            requestId,
            agentId,
            agentName
        )
        // The tap is reported before saving. The cancel flag is set when the rating was cleared,
        // and Locale.ROOT keeps the lowercase name the same in every locale.
        AnalyticsReporter.reportFeedback(
            cid,
            message.messageId.orEmpty(),
            requestId,
            agentId,
            agentName,
            clicked.name.lowercase(Locale.ROOT),
            rating == null
        )
        scope.launch {
            try {
                // A message without a server id is not saved, and onSaved is not called.
                if (message.messageId == null) return@launch
                // The rating goes to the feedback service with the message's tracking context.
                val success = com.galnetra.work.sdk.aichat.feedback.MessageFeedbackService().create(
                    context + ("rating" to (rating?.name?.lowercase(Locale.ROOT) ?: "none")),
                    emptyList(),
                    "",
                ).isSuccess
                if (success) {
                    ConversationRepository.setLocalMessageFeedback(cid, message.id, rating)
                }
                onSaved(success, rating, context)
            } catch (throwable: Throwable) {
                DplLogger.logError("AccioWork-AIChatStream", "saveFeedback exception\n${throwable.stackTraceToString()}")
                onSaved(false, null, context)
            }
        }
    }
    /**
     * Removes the cid and returns whether it was present, so each stop is reported once.
     */
    fun isSeenConversation(cid: String): Boolean = recentClientIds.remove(cid)
    /** Builds the render-complete payload for a finished reply round, at most once per request. */
    fun createRoundPayload(roundId: String, visibleItem: ChatItem): RenderCompleteData? {
        // Only reply cards and reasoning items of finished, non-dismissed rounds qualify. The
        // active round is skipped while a reply streams.
        if (visibleItem.cardSource != "reply" && visibleItem !is ReasoningItem) return null
        if (dismissedRoundIds.contains(roundId)) return null
        if (isBusy.value == true && roundId == activeConversationId) return null
        val entry = agentCache[roundId] ?: return null
        if (!entry.isFinished) return null
        val cid = conversationId.takeIf { it.isNotBlank() } ?: return null
        val messageId = entry.message.messageId ?: entry.message.id
        if (messageId.isBlank()) return null

        // Stable key for the given message
        val requestId = entry.requestId?.takeIf { it.isNotBlank() }
        val dedupeKey = if (requestId != null) "request:$requestId" else "fallback:$cid:$messageId"
        // Example: request "req-9" adds "request:req-9" and returns a payload. A second call with
        // the same key returns null.
        if (!dismissedIds.add(dedupeKey)) return null

        return RenderCompleteData(
            cid,
            MessageStore.getMessages(cid).size,
            messageId,
            requestId,
            requestId == null,
            entry.endReason
        )
    }

    var archivedMode = false
    var pendingReloadAfterStreaming = false
    var connectorCompatibilityHint: String? = null
    var connectorsRevision = 0L
    val connectorsReadyData = MutableLiveData<Boolean>()
    val isLoadingData = MutableLiveData(false)
    // ========== Members the parts above call under these names ==========
    fun getConversationId(): String = conversationId
    internal val activeCid: String get() = conversationId
    internal fun finishStreaming() = resolveCurrentAgent()
    /** Whether an attributed route still points at the active account space, as the first-turn coordinator checks. */
    private fun matchesCurrentRoute(route: AIChatRoute): Boolean {
        // A route without an attributed agent type always matches. An attributed route needs
        // account, space and epoch.
        val type = route.attributedAgentType ?: return true
        val account = route.attributedAccountId?.takeIf { it.isNotBlank() } ?: return false
        val space = route.attributedSpaceKey?.takeIf { it.isNotBlank() } ?: return false
        val epoch = route.attributedSpaceEpoch ?: return false
        val spaceState = AppSpaceManager.state.value
        // The space must be the active, non-switching one with the same key and sequence, and the
        // gateway link must be VPS.
        return type.isNotBlank() && spaceState.accountId == account && spaceState.isActive &&
            !spaceState.isSwitching && spaceState.space.stableKey == space && spaceState.sequence == epoch &&
            sessionGateway.linkTypeState.value == RcLinkType.VPS
    }
    private var skipPrecheck = false
    private fun matchesConversation(cid: String, event: PendingEvent): Boolean = event.conversationId == cid
    // The panel first shows the plugin list the runtime already holds for this link.
    private fun refreshPluginPanel() {
        // A link with no runtime state leaves the catalog unchanged.
        pluginCatalogState.value = sessionGateway.getRuntimeState(linkType).value ?: return
    }
    private suspend fun applyAgentCandidateSnapshot(candidates: List<AgentVO>) =
        MessageAgentCatalogCollector(lastSyncTime, this).emit(candidates)
    // Rounds of a page that brought new artifacts are rebuilt as a whole.
    private fun collectArtifacts(messages: List<ChatMessage>): List<ChatRound> = buildRounds(messages, true)
    private fun preloadConversationOptions(linkType: RcLinkType, agentId: String) = loadConversationOptions()
    private fun endStreaming(failed: Boolean) {
        // Streaming ends in the store for the current conversation. The failed flag is not used.
        MessageStore.setStreaming(conversationId, false)
    }
    /** Ends the streaming reply on screen (a permission card took its place); the request stays pending. */
    fun cancelStreaming() = endStreaming(false)
    internal fun refreshStateStatic() {
        refreshConversationDetail(conversationId)
    }
    private suspend fun onVpsSandboxStatusChanged(status: VpsSandboxStatus?) {
        if (status != null) VpsActiveCompensationCollector(this).emit(status)
    }
    fun currentConversationId(): String = conversationId
    private fun historyCid(): String = conversationId
    fun getEffectiveAgentId(): String = resolvedAgentId()
    fun isPcOffline(): Boolean = isPcUnavailable()
    fun getDeviceStatusMessage(): String = deviceUnavailableMessage()
    /** The compose bar may send only while no connector selection (Alibaba account) is still required. */
    fun setSendEnabledFlag(enabled: Boolean) {
        // Writes the flag that canSend3 exposes.
        canSendState.value = enabled
    }
    /**
     * A conversation whose last turn the user stopped counts as a finished task: the next prompt
     * restarts it ("/continue"). Any other conversation, and a new chat, is active.
     */
    fun isTaskCompleted(): Boolean {
        // Without a conversation or a user turn the task counts as active. Otherwise the last user
        // turn's stopped record decides.
        val cid = conversationId.takeIf { it.isNotBlank() } ?: return false
        val lastUser = MessageStore.getMessages(cid).lastOrNull { it.role == Role.USER } ?: return false
        val keys = stoppedTurnStore.loadStoppedKeys(AccountContext.getInstance().accountId, linkType, cid)
        return StoppedTurnStore.isTurnStopped(keys, lastUser.uniqueId ?: lastUser.id, lastUser.requestId)
    }
    fun isSessionActive(): Boolean = !isTaskCompleted()
    /** A skill picked from the panel replaces the typed skill query, so the held draft text is dropped. */
    fun cancelSkillDraft() = updateDraft("")
    /** Records the link's chosen agent as its last agent (the agent must be in the link's catalog). */
    private fun saveSelectedAgent(id: String) {
        val selected = getSessionGateway().observeAgents(linkType).value.firstOrNull { it.id == id } ?: return
        getSessionGateway().saveAgent(linkType, selected)
    }
    /** History counts as loading for [cid] until the store holds any of its messages. */
    private fun observeHistoryLoading(cid: String) {
        // Example: a new id with no stored messages sets loading. A blank id or stored messages
        // clears it.
        historyLoading = cid.isNotBlank() && !MessageStore.hasMessages(cid)
    }
    private fun updateConversationId(value: String) {
        // Writes conversationId directly. applyConversationId does the rebinding around it.
        conversationId = value
    }
    // The temporary id of a new chat is shown as the conversation id until the real one arrives.
    private fun setDraftText(value: String) = updateConversationId(value)
    private fun updateDraft(value: String) {
        inputDraft.value = value
    }
    internal fun switchConversation(cid: String, suppressInitialEmptyEmission: Boolean) =
        applyConversationId(cid, suppressInitialEmptyEmission)
    internal fun setLastContent(value: String) {
        // Writes agentId under this name.
        agentId = value
    }
    private fun setClientMsgId(value: String) = setLastContent(value)
    @JvmName("setAgentValue")
    internal fun setAgent(value: AgentVO?) {
        agent = value
    }
    private fun updateAgent(value: AgentVO?) = setAgent(value)
    /**
     * Builds rounds with the current streaming state unless forceNonStreaming is set.
     */
    private fun buildRounds(messages: List<ChatMessage>, forceNonStreaming: Boolean = false): List<ChatRound> =
        buildRoundsFromMessages(messages, forceNonStreaming)
    private fun toChatRounds(messages: List<ChatMessage>): List<ChatRound> = buildRounds(messages)
    private fun filterRounds(messages: List<ChatMessage>): List<ChatRound> = buildRounds(messages)
    private fun publishRounds(rounds: List<ChatRound>, animateNew: Boolean = false) =
        publishHistoryRounds(rounds, animateNew)
    internal fun showRounds(rounds: List<ChatRound>) = publishRounds(rounds)
    private fun clearRounds() = publishRounds(emptyList())
    private fun updateLastRound(round: ChatRound, animateNew: Boolean) = publishStreamingRound(round, animateNew)
    // Rounds the playback controller releases are already prepared for display.
    private fun renderRound(round: ChatRound) = emitStreamingRound(round, false)
    private fun reloadRounds() = reloadHistory()
    internal fun restoreHistory() = reloadHistory()
    private fun reloadConversation() = loadConversationHistory()
    private fun playbackSessionKey(): String = conversationId
    private fun getPlaybackController(): ChatPlaybackController = playbackController
    fun isReplaying(): Boolean = isPlaying()
    private fun isCloudMode(): Boolean = linkType == RcLinkType.VPS
    private fun isHistoryPagingEnabled(): Boolean = canLoadHistory
    private fun onStreamError(cid: String, clientId: String, revision: Long, error: Throwable) =
        markSendFailed(cid, clientId, error, revision)
    private fun handleStreamErrorOrNull(cid: String, clientId: String, revision: Long) =
        markSendFailed(cid, clientId, null, revision)
    private fun markSendFailed(conversationId: String, clientId: String, error: Throwable? = null) =
        markSendFailed(conversationId, clientId, error, contextRevision)
    internal fun reportUploadStage(content: String, stage: String, errorSource: String = "precheck") =
        reportDiagnostic(content, stage, errorSource)
    private fun reportUploadStageDefault(content: String, stage: String) = reportUploadStage(content, stage)
    private fun createStoppedTurnsStore(): StoppedTurnStore = createStoppedTurnStore()
    private fun removeChatObserver() = detachMessagesObserver()
    fun clearImageArtifact() = clearArtifactState()
    private fun onTitleUpdated(skipSidebarSync: Ref.BooleanRef, cid: String, title: String?) =
        onTitleChanged(skipSidebarSync, cid, title)
    private fun onStoreEmission(cid: String, messages: List<ChatMessage>) = onStoreMessages(cid, messages)
    private fun onCachedLoaded(count: Int) = onCachedMessagesLoaded(count)
    private fun onStreamingChanged(cid: String, streaming: Boolean?) = onSessionBusyChanged(cid, streaming)
    private fun observeMessages(cid: String) = observeConversationStore()
    private fun startStoreObservation() = observeConversationStore()
    private fun startFinalDataObservation() = observeConversationStore()
    private fun startCatalogObservation() = observeMessageAgentCatalog()
    private fun getRouteKey(): String? = routeKey()
    private fun createChatGateway(): AccioWorkSessionGateway = getSessionGateway()
    private fun isSameRemoteLink(cid: String, model: AIChatViewModel, contextKey: String, type: RcLinkType): Boolean =
        cid == model.conversationId && type == model.linkType && contextKey == model.sessionGateway().buildExecutionKey(type)
    private var savingConnectorSelection = false
    /**
     * Reads and writes the published connector selection.
     */
    private var currentConnectorSelection: ConnectorSelection?
        get() = connectorSelection.value
        set(value) {
            connectorSelectionState.value = value
        }
    private fun updateConnectorState() {
        // The connectors count as ready while no save is in flight.
        connectorsReadyData.value = !savingConnectorSelection
    }
    private fun syncConversationState() = bindStreamingState(currentConversationId())
    private fun selectOption(optionId: String?, displayName: String?) = selectConversationOption(optionId, displayName)
    private fun onModelSelected(modelId: String?, displayName: String?) = applySelectedModel(modelId, displayName)
    private fun applyTargetSelection(modelId: String?, displayName: String?) = applySelectedModel(modelId, displayName)
    private fun resolveSelectedOption(options: List<AccioWorkConversationOption>) = refreshOptionState(options)
    private fun rememberConversation(cid: String) = rememberClientId(cid)
    private fun forgetConversation(cid: String) = forgetClientId(cid)
    internal fun setArtifactPath(path: String?) = applyConversationWorkspacePath(path)
    private fun formatWorkingDir(dir: String): String = resolveWorkspacePath(dir)
    private suspend fun awaitCanSend(): Boolean = ensureRuntimeReadyForSend()
    private fun checkSendBinding(): Boolean = ensureOptionBindingResolved()
    private fun isSendAllowed(): Boolean = ensureOptionBindingResolved()
    private fun fetchOptionBinding(cid: String): Deferred<Result<Unit>>? = refreshConversationDetail(cid)
    private fun refreshConversationBinding(cid: String) {
        refreshConversationDetail(cid)
    }
    private fun publishConnectorSelection(value: ConnectorSelection) = saveConnectorSelection(value)
    private fun applyConnectorSelection(value: ConnectorSelection?) = updateConnectorSelection(value, false)
    private fun applySelectedConnector(value: ConnectorSelection?) = updateConnectorSelection(value, false)
    private fun onConnectorsEnabledChanged(enabled: Boolean) {
        connectorsEnabledState.value = enabled
    }
    private fun selectAgent(agentId: String) = persistAgentSelection(agentId)
    private fun resolveCacheKey(): String = resolveWorkingDir()
    fun resolveConnectorOptions(): List<String> = sessionGateway.getPluginIds(linkType, agentId)
    private fun resolveConversationKey(): String = resolveWorkingDir()
    private fun readCurrentClientId(): String? = getRouteKey()
    // The first history page: paging opens, one page counts as loaded, and has-more follows the server.
    internal fun setForegroundActive(active: Boolean) {
        // Opens or closes previous-page loading.
        canLoadHistory = active
    }
    internal fun setRetryCount(count: Int) {
        // Sets the number of pages counted as loaded.
        loadedPageCount = count
    }
    internal fun setStreamingEnabled(hasMore: Boolean) {
        // postValue publishes the has-more flag from any thread.
        hasMoreHistory.postValue(hasMore)
    }
    internal fun hasPendingWork(): Boolean = hasMoreHistory.value == true
    /**
     * Resolves the workspace root through fetchWorkspaceRootForPreview.
     */
    internal suspend fun resolveRemoteId(cid: String, linkType: RcLinkType): String = fetchWorkspaceRootForPreview(cid, linkType)
    fun resolveWorkspacePath(): String = resolveWorkingDir()
    private fun resetPaging() {
        loadedPageCount = 0
    }
    private suspend fun sendMessageSuspend(
        conversationId: String,
        clientId: String,
        content: String,
        send: suspend () -> Boolean,
    ): Result<Boolean> = attemptPcFirstTurnSend(conversationId, clientId, content, send)
    private fun requestFileAccess(conversationId: String, filePath: String, requestId: String, workspaceRoot: String) =
        openWorkspaceFile(conversationId, filePath, requestId, workspaceRoot)
    private fun sendWithRefCards(content: String, refCards: List<Map<String, Any>>) = sendMessage(content, refCards)
    private fun sendRouteMessage(
        text: String,
        attachments: List<Attachment>,
        skills: List<String> = emptyList(),
        pluginIds: List<String>,
    ): Boolean = sendMessage(text, attachments, skills, pluginIds)
    private fun sendToConversation(
        content: String,
        attachments: List<Attachment>,
        skills: List<String>,
        referencedPluginIds: List<String>,
        selectedModel: ModelVO,
    ) = sendMessage(content, attachments, skills, referencedPluginIds, null, selectedModel, connectorSelection.value)
    private fun sendToVpsAgent(
        content: String,
        attachments: List<Attachment>,
        skills: List<String>,
        referencedPluginIds: List<String>,
        selectedModel: ModelVO,
        connectorSelection: ConnectorSelection?,
    ) = submitPendingVpsFirstTurn(content, attachments, skills, referencedPluginIds, selectedModel, null, connectorSelection) {}
    private fun sendMessageInternal(
        content: String,
        attachments: List<Attachment>,
        skills: List<String>,
        referencedPluginIds: List<String>,
        selectedModel: ModelVO,
        attribution: AIChatRoute?,
        onAccepted: () -> Unit = {},
    ) = submitPendingVpsFirstTurn(
        content, attachments, skills, referencedPluginIds, selectedModel, attribution, connectorSelection.value, onAccepted
    )
    private fun submitMessage(content: String, refCards: List<Map<String, Any?>>?) = sendMessage(
        content, emptyList(), emptyList(), resolveConnectorOptions(), refCards, resolveModel(), connectorSelection.value
    )
    private suspend fun finishPendingFirstTurn(
        submission: PendingFirstTurnCoordinator.Submission,
        attribution: AIChatRoute?,
        content: String,
        workDirectory: String?,
    ) = collectPendingFirstTurn(submission, attribution, content, workDirectory)
    private suspend fun handleFieldCompletionAck(linkType: RcLinkType, ack: WsFrameDispatcher.CompletedFields, cid: String?) =
        acknowledgeIfCurrent(linkType, ack, cid)
    private suspend fun syncPluginState(
        syncKey: String,
        linkType: RcLinkType,
        agentId: String,
        cid: String?,
        fromHistory: Boolean,
    ) = checkAndRefreshPluginBindings(syncKey, linkType, agentId, cid, fromHistory)
    /** The VPS instance the current route points at; the plugin panel is opened for it. */
    var instanceId: String? = null
        private set
    /** The loading flag postLoadingIndicator posts; the screen shows the connector entry while it is true. */
    val loadingIndicatorLive: MutableLiveData<Boolean> get() = loadingIndicator
    /** Queues a render-complete payload once per key; false when it is queued or was reported before. */
    fun filterMessage(data: RenderCompleteData): Boolean = keyedCache.add(data)
    fun peekPlayback(): RenderCompleteData? = keyedCache.peekFirst()
    fun pollPlayback(): RenderCompleteData? = keyedCache.pollFirst()
    /**
     * A queued payload may be reported once the playback of its round has caught up with the
     * ended stream. The round is found the way onRenderComplete finds it: by request id when the
     * payload has one, otherwise by message id.
     */
    fun isPendingStream(data: RenderCompleteData): Boolean {
        // Finds the round the same way onRenderComplete does, then asks the controller whether its
        // playback is still pending.
        val key = agentCache.entries.firstOrNull { (_, entry) ->
            if (data.requestId != null) {
                entry.requestId == data.requestId
            } else {
                (entry.message.messageId ?: entry.message.id) == data.messageId
            }
        }?.key ?: return false
        return playbackController.isPendingRound(key)
    }
    /** The files the current conversation produced, for the artifacts panel. */
    fun buildArtifactList(): List<ArtifactRef> = extractArtifacts(getConversationId())
    /** Key under which a render-complete payload is kept at most once. */
    private fun renderCompleteKey(data: RenderCompleteData): String =
        data.requestId?.takeIf { it.isNotBlank() }?.let { "request:$it" }
            ?: "fallback:${data.conversationId}:${data.messageId}"

    /**
     * The option badge shown as uiState: option id, display name, a retired flag and an optional
     * avatar. refreshOptionState sets retired when the option is missing or unavailable.
     */
    data class ConversationOptionBadge(
        val optionId: String,
        val displayName: String?,
        val retired: Boolean,
        val avatar: String? = null
    ) {
        // Falls back to the option id when the display name is missing or blank.
        fun getDisplayNameOrId(): String {
            val rawName = displayName
            // Example: a display name of "  " shows the option id instead.
            return if (rawName.isNullOrBlank()) optionId else rawName
        }
    }
}
