package com.galnetra.work.aichat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.galnetra.work.aichat.components.typewriter.ChatPlaybackController
import com.galnetra.work.aichat.model.ChatRound
import com.galnetra.work.aichat.share.ChatShareCoordinator
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Role
import com.galnetra.work.sdk.aichat.model.Status
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.store.PermissionRequestStore
import com.galnetra.work.sdk.auth.ConnectorSelection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import unnamed.AccountMembershipCache
import unnamed.AccountSession
import unnamed.ArtifactRef
import unnamed.ArtifactState
import unnamed.ArtifactUrlResolver
import unnamed.AttachmentManager
import unnamed.BoundedKeyedCache
import unnamed.ChatError
import unnamed.ChatRoundAgentInfo
import unnamed.ChatRoundBuildContext
import unnamed.ChatRoundBuilder
import unnamed.ComposePluginItem
import unnamed.DplLogger
import unnamed.EventChannel
import unnamed.FileAction
import unnamed.MarkdownImageSource
import unnamed.MessageStore
import unnamed.ModelVO
import unnamed.RenderCompleteData
import unnamed.RoundStatus
import unnamed.SessionHolderState
import unnamed.SourcingSelectionKey

class AIChatViewModel : ViewModel() {

    var activeConversationId: String? = null

    // Bumped whenever the conversation context changes; callbacks compare it to drop stale writes.
    var contextRevision: Long = 0L

    var pendingClientId: String? = null

    var cachedTitle: String? = null

    var messagesSource: LiveData<List<ChatMessage>>? = null

    // Whether the store and sending observers are attached.
    var isActive = false

    var isLoading = false

    var mainThreadRunner: ((() -> Unit) -> Boolean)? = null

    var lastUpdateTime: Long = 0L

    var loadJob: Job? = null

    var streamJob: Job? = null

    var awaitingFirstTurn = false

    // Set once the user picks a model explicitly.
    var agentLoaded: Boolean = false

    var lastSyncTime: Long = 0L

    val stateMutex: Mutex = Mutex()

    val connectorSelection3: LiveData<ConnectorSelection> = r

    val playbackController: ChatPlaybackController = ChatPlaybackController()

    // Per-round state reported by the last round build.
    var agentCache: Map<String, RoundStatus.Entry> = emptyMap()

    val dismissedRoundIds: HashSet<String> = HashSet()

    val messageBuffer: ChatRoundBuilder = ChatRoundBuilder()

    val attachmentState: BoundedKeyedCache = BoundedKeyedCache()

    val _hasMoreHistory = MutableLiveData<Boolean>(false)

    val hasMoreHistory: LiveData<Boolean> = _hasMoreHistory

    val titleLive: LiveData<String> = MutableLiveData<String>()

    val canSendState: MediatorLiveData<Boolean> = MediatorLiveData<Boolean>()

    val canSend: LiveData<Boolean> = canSendState

    val sessionState: LiveData<SessionHolderState> = MutableLiveData<SessionHolderState>()

    val errorState: MutableLiveData<ChatError> = MutableLiveData<ChatError>()

    val fileRequestLive: LiveData<FileAction> = MutableLiveData<FileAction>()

    val isBusy: LiveData<Boolean> = MutableLiveData<Boolean>(false)

    val attachmentManager: AttachmentManager = AttachmentManager()

    val selectedModel: MutableLiveData<ModelVO> = MutableLiveData<ModelVO>()

    var conversationId: String = ""

    val conversationIdFlow: MutableStateFlow<String> = MutableStateFlow("")

    val activeCidFlow: MutableStateFlow<String> = MutableStateFlow("")

    var linkType: RcLinkType = RcLinkType.LOCAL_ONLY

    val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    val lazyHelper: Lazy<ArtifactHelper> =
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ArtifactHelper.getInstance()
        }

    val agentState: MutableLiveData<AgentVO> = MutableLiveData<AgentVO>()

    val errorMessageLive: LiveData<String> =
        Transformations.map(errorState) { err -> err?.message }

    val artifactState: LiveData<ArtifactState> = MutableLiveData<ArtifactState>()

    val renderCompleteEvents: EventChannel<RenderCompleteData> = EventChannel()

    val storeObserver: Observer<List<PermissionRequestStore.PendingRequest>> =
        Observer { requests ->
            if (requests.isNullOrEmpty()) return@Observer
            // Iterates over a copy, so the loop sees the list exactly as delivered even if the
            // store changes it during setWaiting or flushPendingQueue. The queue is flushed once
            // per request.
            for (request in ArrayList(requests)) {
                setWaiting(request)
                flushPendingQueue()
            }
        }

    val sendingObserver: Observer<Boolean> =
        Observer { sending ->
            if (sending == true) {
                playbackController.pausePolling()
            }
        }

    val shareCoordinator: ChatShareCoordinator = ChatShareCoordinator()

    fun artifactThumbnailRequest(ref: ArtifactRef): MarkdownImageSource {
        // Captured now so the deferred thumbnail request below uses the conversation and link type
        // from when the source was built, even if they change later.
        val conversationId2 = conversationId
        val linkType2 = linkType
        // A blank CDN URL counts as missing and triggers the message search.
        val quickSourceUrl = ref.getCdnUrlOrNull()?.takeIf { it.isNotBlank() }
        // Without a direct URL, take the newest tool message that belongs to the artifact.
        val sourceUrl = quickSourceUrl ?: MessageStore.getMessages(conversationId2).asReversed()
            .firstNotNullOfOrNull { message ->
                if (message.role != Role.TOOL) return@firstNotNullOfOrNull null
                val callId = ref.getCallIdOrNull()
                when {
                    // A matching call id wins. The source message id is only compared when the
                    // call id is empty or differs.
                    !callId.isNullOrEmpty() && message.toolCallId == ref.getCallIdOrNull() ->
                        ArtifactUrlResolver.findUrlForPath(
                            ref.getResolvedPath(),
                            ArtifactUrlResolver.parseArtifactUrls(message.ext)
                        )

                    (message.messageId ?: message.id) == ref.getSourceMessageId() ->
                        ArtifactUrlResolver.findUrlForPath(
                            ref.getResolvedPath(),
                            ArtifactUrlResolver.parseArtifactUrls(message.ext)
                        )

                    else -> null
                }
            }
        return MarkdownImageSource(
            conversationId2, ref.getResolvedPath(), sourceUrl, ref.getContentVersionValue()
        ) {
            // This runs later, when the image is requested, with the captured values and the
            // resolved URL, which may be null.
            getSessionGateway().requestArtifactThumbnail(linkType2, conversationId2, ref, sourceUrl)
        }
    }

    fun getConversationTitle(): LiveData<String> {
        return titleLive
    }

    fun observeModelCatalog() {
        scope.launch {
            getSessionGateway().observeAgents2(linkType).collect { models ->
                val resolved = selectedModel.value ?: models.firstOrNull()
                resolved?.let { selectedModel.value = it }
            }
        }
    }

    fun attachObservers() {
        // Guards against registering twice. observeForever needs the matching removeObserver calls
        // in onCleared.
        if (isActive) return
        PermissionRequestStore.getLiveRequests().observeForever(storeObserver)
        isBusy.observeForever(sendingObserver)
        isActive = true
    }

    fun getFileRequest(): LiveData<FileAction> {
        return fileRequestLive
    }

    fun observePluginPanelData(): Flow<Pair<List<ComposePluginItem>, List<String>>> =
        combine(
            getSessionGateway().getLinkTypeState(linkType),
            observeReferencedPluginIds()
        ) { items, ids -> items to ids }

    fun selectModel(model: ModelVO) {
        agentLoaded = true
        selectedModel.value = model
        // With no conversation yet, the choice stays local. It is only sent to the server for an
        // existing conversation.
        if (conversationId.isEmpty()) return

        scope.launch {
            getSessionGateway().updateConversationModel(
                linkType, conversationId,
                model.modelId, model.providerId
            ).onFailure { t ->
                DplLogger.logError(
                    STREAM_LOG_TAG,
                    "updateConversationModel failed\n${t.stackTraceToString()}"
                )
                // Set with value rather than postValue because scope runs on Dispatchers.Main.
                errorState.value = AccioWorkRuntime.describeError(t)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        playbackController.reset()
        clearImageArtifact()
        attachmentState.clear()
        cancelPendingSend()
        // Cancelling scope stops the model catalog collection and any model update still running.
        scope.cancel()
        removeChatObserver()
        if (isActive) {
            PermissionRequestStore.getLiveRequests().removeObserver(storeObserver)
            isBusy.removeObserver(sendingObserver)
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
        // Read before sending, so a failure that lands after the context has changed does not
        // report a diagnostic.
        val revision = contextRevision
        return try {
            Result.success(send())
        } catch (error: CancellationException) {
            // Only clears the pending send if it still belongs to this client id. A newer send is
            // left alone.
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
            // Reports only if the context is unchanged and the same conversation is still shown.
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
            getSessionGateway().getLinkTypeState(linkType),
            observeReferencedPluginIds()
        ) { items, ids -> isActive(items, ids) }

    fun bindChannel(key: SourcingSelectionKey, channelKey: String) {
        attachmentState.add(key, channelKey)
    }

    fun resolveSelectedModel(): RenderCompleteData? {
        val conversationId2 = conversationId.takeIf { it.isNotEmpty() } ?: return null
        val messages = MessageStore.getMessages(conversationId2)
        if (messages.isEmpty()) return null
        val assistant = messages.findLast { it.role == Role.ASSISTANT }
        val qaId = if (assistant != null) {
            assistant.messageId ?: assistant.id
        } else {
            // With no assistant message, the last message's id is used, or "" if it has none.
            messages.last().messageId ?: messages.last().id ?: ""
        }
        val lastTurn = messages.findLast { it.role == Role.USER }
        val traceId = lastTurn?.requestId?.takeUnless { it.isBlank() }
        // No usable request id on the last user message means the input should be cleaned.
        val shouldCleanInput = traceId == null
        val reason = when {
            // A seen conversation reports "user_stopped" even if the assistant message failed.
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
        // A null value is treated as "more history may exist".
        return _hasMoreHistory.value ?: true
    }

    fun observeReferencedPluginIds(): Flow<List<String>> =
        combine(activeCidFlow, conversationIdFlow) { activeCid, cid -> activeCid to cid }
            .flatMapLatest { (activeCid, cid) ->
                getSessionGateway().observeReferencedPluginIds(linkType, activeCid, cid)
            }

    fun resolveModel(): ModelVO {
        val candidate = selectedModel.value ?: ModelVO.getDefault()
        val resolved = AccountMembershipCache.resolveModel(
            candidate, getSessionGateway().observeAgents2(linkType).value, linkType
        )
        // postValue lets this run off the main thread. Because the update is delivered later,
        // selectedModel.value may still hold the old candidate right after this returns.
        if (resolved != candidate) {
            selectedModel.postValue(resolved)
        }
        return resolved
    }

    fun buildRoundsFromMessages(
        sdkMessages: List<ChatMessage>,
        forceNonStreaming: Boolean
    ): List<ChatRound> {
        // forceNonStreaming builds the rounds as if nothing were being sent.
        val sending = if (forceNonStreaming) false else isBusy.value == true
        val activeCid = activeConversationId
        val conversationId2 = conversationId
        val linkType2 = linkType
        // associate keeps the last entry for a duplicate id, so an observed agent overrides
        // agentState with the same id.
        val agentsById = (listOfNotNull(agentState.value) + getSessionGateway().observeAgents(linkType).value)
            .associate {
                it.id to ChatRoundAgentInfo(
                    it.id, it.name,
                    it.avatarUrl, it.avatar, it.agentType
                )
            }
        val artifactCacheKeys = getRuntimeHandle().getPersistedKeys(
            AccountSession.getInstance().userId, linkType,
            conversationId
        )
        val buildContext = ChatRoundBuildContext(
            conversationId2, sending, linkType2,
            agentsById, artifactCacheKeys
        )

        val result = messageBuffer.build(sdkMessages, buildContext) { roundId ->
            dismissedRoundIds.contains(roundId)
        }
        val rounds = result.rounds
        // Replaced on every build, so it only describes the latest rounds.
        agentCache = result.roundStates

        if (!sending) return rounds
        // While sending, the last round is kept only if it is the active one and still streaming.
        val lastRound = rounds.lastOrNull()
        if (lastRound != null) {
            val info = agentCache[lastRound.id]
            // A round with no reported state counts as still streaming.
            if (lastRound.id == activeCid && (info == null || info.isStreaming())) {
                return rounds
            }
            // Later builds receive dismissedRoundIds as their dismissal predicate. The rounds
            // returned by this call still include this round.
            dismissedRoundIds.add(lastRound.id)
        }
        return rounds
    }

    companion object {
        const val STREAM_LOG_TAG = "AccioWork-AIChatStream"
        const val PLUGIN_ROUTE_LOG_TAG = "AccioWork-PluginRoute"
        const val PAGE_SIZE = 50
    }
}
