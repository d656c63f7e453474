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
import unnamed.RequestTracker
import unnamed.Suggestion

class AIChatViewModel : ViewModel() {

    companion object {
        const val STREAM_LOG_TAG = "AccioWork-AIChatStream"
        const val PLUGIN_ROUTE_LOG_TAG = "AccioWork-PluginRoute"
        const val CHAT_FLOW_LOG_TAG = "AccioWork-ChatFlow"
        const val PAGE_SIZE = 50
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
    private var pendingFirstTurn: PendingFirstTurnCoordinator.Pending? = null
    private var historyRequested = false
    private var lastLoadTime = 0L

    private val inputFocusRequest = MutableLiveData<Boolean>()

    /**
     * kotlinx Mutex is not reentrant, so a coroutine holding it must not try to lock it again.
     */
    private val stateMutex = Mutex()

    private val connectorSelectionState = MutableLiveData<ConnectorSelection>()
    val connectorSelection: LiveData<ConnectorSelection> = connectorSelectionState

    private val historyUpdates = MutableLiveData<HistoryRoundsUpdate>()
    val historyRounds: LiveData<HistoryRoundsUpdate> = historyUpdates

    private val streamingUpdates = MutableLiveData<StreamingRoundUpdate>()
    val streamingRounds: LiveData<StreamingRoundUpdate> = streamingUpdates

    private val playbackController = ChatPlaybackController()

    private val requestTracker = RequestTracker()

    private var agentCache: Map<String, AgentCatalog.Entry> = emptyMap()

    /**
     * Built on first access, not during construction.
     */
    private val deferredGateway by lazy { createChatGateway() }

    private val consumedTempCids = HashSet<String>()

    private val dismissedRoundIds = HashSet<String>()

    private val pendingGuestBuffer = ChatRoundBuilder()

    private val emissionDecider = EmissionGate()

    private val notificationMap = NotificationMap()

    private val previousPageUpdates = MutableLiveData<PreviousPageRoundsUpdate>()
    val previousPageRounds: LiveData<PreviousPageRoundsUpdate> = previousPageUpdates

    private val isLoading2 = MutableLiveData(false)
    val loadingState: LiveData<Boolean> = isLoading2

    /**
     * This starts true, so canSend allows sending before any streaming state has been emitted.
     */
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
        MutableLiveData<List<PermissionRequestStore.Request>>(emptyList())
    val otherConversationRequestsLive: LiveData<List<PermissionRequestStore.Request>> = otherConversationRequests

    private val localFileState = MutableLiveData<FileAction>()
    val fileRequestLive: LiveData<FileAction> = localFileState

    private val pluginPrompt = MutableLiveData<PluginPrompt>()
    val pluginPromptLive: LiveData<PluginPrompt> = pluginPrompt

    /**
     * This starts false, so until foreground state is set, the permission observer treats the
     * screen as in the background.
     */
    private val foregroundState = MediatorLiveData<Boolean>().apply { value = false }
    val isForegroundLive: LiveData<Boolean> = foregroundState

    private val cacheRecorder = CacheRecorder()

    private val titleMediator = MediatorLiveData<String>()
    val titleLive: LiveData<String> = titleMediator

    private val selectedModelState = MutableLiveData(ModelVO.defaultModel())
    val selectedModel: LiveData<ModelVO> = selectedModelState

    private val inputHint = MutableLiveData<String>()
    val inputHintLive: LiveData<String> = inputHint

    /**
     * This is seeded once from the runtime's value at construction. Later changes arrive through
     * connectorsEnabledObserver.
     */
    private val connectorsEnabledState = MutableLiveData(AccioWorkRuntime.instance.connectorsEnabled.value)
    val connectorsEnabled: LiveData<Boolean> = connectorsEnabledState

    private val suggestionsState = MutableLiveData<List<Suggestion>>()
    val suggestions: LiveData<List<Suggestion>> = suggestionsState

    private var activeConversationId = ""

    val conversationIdFlow = MutableStateFlow("")

    val activeCidFlow = MutableStateFlow("")

    private var remoteRoot = ""
    private var remoteCid = ""
    private var remoteLinkType = RcLinkType.PC

    private val recentClientIds = FifoBoundedSet<String>(200)

    private val pendingEvent = MutableLiveData<ChatEvent?>(null)
    val pendingEventLive: LiveData<ChatEvent?> = pendingEvent

    private var lastSdkMessages: List<ChatMessage> = emptyList()

    /**
     * SupervisorJob stops a failing child from cancelling its siblings. Main.immediate runs work
     * in place when already on the main thread instead of re-posting it.
     */
    private val uiScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Built on first access, so no repository exists until artifacts are needed.
     */
    private val artifactFileRepository: ArtifactFileRepository by lazy { createArtifactFileRepository() }

    private val artifactPrefetcher by lazy { createArtifactPrefetcher() }

    private val agentState = MutableLiveData<AgentVO?>(null)
    val agentInfoLive: LiveData<AgentVO?> = agentState

    private val shareInProgress = MutableLiveData(false)
    val shareInProgressLive: LiveData<Boolean> = shareInProgress

    private val scrollTargetId = MutableLiveData<String>()
    val scrollTargetIdLive: LiveData<String> = scrollTargetId

    private val bannerState = MutableLiveData<ChatBanner>()
    val bannerStateLive: LiveData<ChatBanner> = bannerState

    private val eventChannel = BoundedKeyedCache<RenderCompleteData> { renderCompleteKey(it) }

    /**
     * 当前会话的首个权限请求转为弹窗状态；其余已知会话的请求单独下发。
     */
    private val permissionRequestsObserver = Observer<List<PermissionRequestStore.Request>> { requests ->
        val currentRequests = requests.filter { it.conversationId == currentConversationId() }
        // postValue is safe from any thread, and back-to-back posts may merge into the last one.
        // Only the first request of the current conversation is shown; with none, null is posted
        // and the prompt clears.
        permissionPrompt.postValue(currentRequests.firstOrNull()?.let { PermissionPrompt.from(it) })
        // A null foreground value counts as background, so the pending mark is also set before
        // foreground state is known. This observer only ever sets the mark to true and never
        // clears it.
        if (currentRequests.isNotEmpty() && isForegroundLive.value != true) {
            ConversationStateStore.instance.setPermissionPending(currentConversationId(), true)
        }
        // Requests for conversations outside the runtime's current conversation list are dropped.
        // So are requests with an empty conversation id and those for the current conversation,
        // which go to the prompt above.
        val knownIds = AccioWorkRuntime.instance.conversationsState.value.map { it.id }.toSet()
        otherConversationRequests.postValue(
            requests.filter {
                it.conversationId != currentConversationId() &&
                    it.conversationId.isNotEmpty() &&
                    it.conversationId in knownIds
            }
        )
    }

    /**
     * One stored instance is kept because LiveData.removeObserver only matches the same observer
     * reference that was added.
     */
    private val connectorsEnabledObserver = Observer<Boolean> { onConnectorsEnabledChanged(it) }

    /**
     * activeConversationId is read through a lambda on every call, so the coordinator sees the
     * current id rather than the one at construction. Property initializers run in declaration
     * order, so uiScope must stay declared above this line.
     */
    val shareCoordinator = ChatShareCoordinator(
        uiScope,
        { activeConversationId },
        ::resolveShareTitle,
        ::collectShareRounds,
    )
}
