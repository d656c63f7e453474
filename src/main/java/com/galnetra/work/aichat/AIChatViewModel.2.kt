package com.galnetra.work.aichat

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.galnetra.work.aichat.components.artifacts.ArtifactFileRepository
import com.galnetra.work.aichat.components.artifacts.ArtifactPrefetcher
import com.galnetra.work.aichat.components.typewriter.ChatPlaybackController
import com.galnetra.work.aichat.model.ChatHistoryPageState
import com.galnetra.work.aichat.model.ChatRound
import com.galnetra.work.aichat.model.HistoryRoundsUpdate
import com.galnetra.work.aichat.model.PreviousPageRoundsUpdate
import com.galnetra.work.aichat.route.AIChatRoute
import com.galnetra.work.aichat.share.ChatShareCoordinator
import com.galnetra.work.home.WorkAttributionStore
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Role
import com.galnetra.work.sdk.aichat.model.Status
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.store.ConversationRepository
import com.galnetra.work.sdk.aichat.store.PermissionRequestStore
import com.galnetra.work.sdk.aichat.store.RequestStore
import com.galnetra.work.sdk.aichat.store.SessionStatusStore
import com.galnetra.work.sdk.auth.ConnectorSelection
import com.galnetra.work.sidebar.SidebarTitleStore
import com.alibaba.android.sourcingbase.SourcingBase
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import unnamed.AgentSessionState
import unnamed.ArtifactExtractor
import unnamed.AttachmentState
import unnamed.ChatLog
import unnamed.ChatModelOption
import unnamed.ChatStageLog
import unnamed.ChatStoreEmissionPolicy
import unnamed.FieldCompletion
import unnamed.FileRequest
import unnamed.MessageListDiff
import unnamed.MessageStore
import unnamed.PendingRequest
import unnamed.PlaybackTracker
import unnamed.PluginItem
import unnamed.RoundsState
import unnamed.StoppedTurnStore
import unnamed.StreamingStateResolver

class AIChatViewModel : ViewModel() {

    companion object {

        private fun onSubmitAccepted(
            accepted: Ref.BooleanRef,
            store: WorkAttributionStore,
            conversationId: String,
            clientId: String,
            title: String,
            route: AIChatRoute,
            query: String
        ) {
            // The submit is marked accepted before persisting, so a failed persist is only logged
            // as a warning and still counts as accepted.
            accepted.element = true
            if (!store.persist(conversationId, clientId, title)) {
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
                // A request with sequence 7 and no id gets the key "no-req-7".
                return "no-req-" + request.sequence
            }
            return requestId
        }

        private fun createStoppedTurnStore(): StoppedTurnStore {
            val sharedPreferences: SharedPreferences = SourcingBase.getInstance().applicationContext
                .getSharedPreferences("accio_work_user_stopped_turns", 0)
            return StoppedTurnStore(sharedPreferences)
        }

        /**
         * Reads the store's messages at call time, so each call sees the latest snapshot.
         */
        private fun extractArtifacts(cid: String) =
            ArtifactExtractor.extract(MessageStore.getMessages(cid))

        private fun isRequestFor(cid: String, request: PendingRequest): Boolean {
            return request.conversationId == cid
        }
    }

    private var lastRoundCount: Int = 0
    private var lastRoundId: String? = null
    private var contextRevision: Long = 0L
    private var agent: AgentVO? = null
    private var agentId: String? = null
    private var historyPageIndex: Int = 0
    private var agentResolved: Boolean = false
    private var pendingContent: String? = null
    private var pendingClientId: String? = null
    private var sendJob: Job? = null
    private var tempConversationId: String? = null
    private var tempClientId: String? = null
    private var pendingConversationId: String? = null
    private var messagesSource: LiveData<List<ChatMessage>>? = null
    private var messagesObserved: Boolean = false
    private var selectedConnectorSelection: ConnectorSelection? = null
    private var historyRequested: Boolean = false
    private var isCleared: Boolean = false
    private var lastSyncTime: Long = 0L
    private var pendingConnectorSelection: ConnectorSelection? = null
    private var loadJob: Job? = null
    private var streamJob: Job? = null
    private var streamingSource: LiveData<Boolean>? = null
    private var playbackActive: Boolean = false
    private var titleSource: LiveData<String>? = null
    private var streamStartTime: Long = 0L

    private val _connectorSelectionData: MutableLiveData<ConnectorSelection> = MutableLiveData()
    val connectorSelection: LiveData<ConnectorSelection> = _connectorSelectionData

    private val _historyRounds: MutableLiveData<HistoryRoundsUpdate> = MutableLiveData()
    private val playbackController: ChatPlaybackController = ChatPlaybackController()
    private val playbackTracker: PlaybackTracker = PlaybackTracker()
    private val knownRequestIds: HashSet<String> = HashSet()
    private val knownMessageIds: HashSet<String> = HashSet()
    private val emissionPolicy: ChatStoreEmissionPolicy = ChatStoreEmissionPolicy()

    private val _previousPageRounds: MutableLiveData<PreviousPageRoundsUpdate> = MutableLiveData()
    val previousPageRounds: LiveData<PreviousPageRoundsUpdate> = _previousPageRounds

    private val _isLoading: MutableLiveData<Boolean>
    private val _isBusy: MutableLiveData<Boolean>
    private val _hasMoreHistory: MutableLiveData<Boolean>
    val hasMoreHistory: LiveData<Boolean>
    private val _historyPageState: MutableLiveData<ChatHistoryPageState>
    val historyPageState: LiveData<ChatHistoryPageState>
    private val _errorMessage: MutableLiveData<String>
    val errorMessage: LiveData<String>
    private val _isEmptyState: MutableLiveData<Boolean>
    val isEmptyState: LiveData<Boolean>
    private val _lastMessageTime: MutableLiveData<Long>
    val lastMessageTime: LiveData<Long>
    private val _workingDir: MutableLiveData<String>
    val workingDir: LiveData<String>
    private val _attachments: MutableLiveData<AttachmentState>
    val attachments: LiveData<AttachmentState>
    private val _permissionRequests: MutableLiveData<List<PermissionRequestStore.Entry>>
    val permissionRequests: LiveData<List<PermissionRequestStore.Entry>>
    private val _fileRequest: MutableLiveData<FileRequest>
    val fileRequest: LiveData<FileRequest>
    private val _agentState: MutableLiveData<AgentSessionState>
    val agentState: LiveData<AgentSessionState>
    private val _isStreaming: MediatorLiveData<Boolean>
    val isStreaming: LiveData<Boolean>
    private val streamingStateResolver: StreamingStateResolver
    private val _title: MediatorLiveData<String>
    val title: LiveData<String>
    private val _selectedModel: MutableLiveData<ChatModelOption>
    private val _isPluginEnabled: MutableLiveData<Boolean>
    private val _pluginList: MutableLiveData<List<PluginItem>>
    private var activeConversationId: String
    private val conversationIdState: MutableStateFlow<String>
    private val clientIdState: MutableStateFlow<String>
    private var clientId: String
    private var linkType: RcLinkType
    val viewState: LiveData<ViewState>
    private var latestMessages: List<ChatMessage>
    private val scope: CoroutineScope
    private val _agentLive: MutableLiveData<AgentVO>
    val canSend: LiveData<Boolean>
    private val _inputDraft: MutableLiveData<String>
    val inputDraft: LiveData<String>
    private val _roundsState: MutableLiveData<RoundsState>
    private val playbackObserver: Observer<Boolean>
    private val shareCoordinator: ChatShareCoordinator

    private fun onPlaybackActiveChanged(active: Boolean) {
        playbackTracker.onPlaybackChanged(active, streamStartTime)
        // Capture the previous flag before overwriting it, so the prefetch runs only on an
        // active-to-inactive transition and not on repeated false values.
        val wasActive = playbackActive
        playbackActive = active
        if (wasActive && !active) {
            artifactPrefetcher.prefetch(activeConversationId, linkType)
        }
        // While playback is active, record the current round count and last round id so that later
        // streaming emissions can update that round in place.
        if (active && latestMessages.isNotEmpty()) {
            val rounds = buildRounds(latestMessages)
            lastRoundCount = rounds.size
            val round = rounds.lastOrNull()
            lastRoundId = round?.id
            publishRounds(rounds)
            return
        }
        // When playback ends, lastRoundCount is reset to 0. A non-null last round means the list
        // has at least one round, so the next streaming emission can never match the in-place
        // check and must republish the full list.
        if (!active && (latestMessages.isNotEmpty() || wasActive)) {
            lastRoundCount = 0
            publishRounds(buildRounds(latestMessages))
            // An empty conversation id skips the store cleanup entirely.
            if (conversationId.length > 0) {
                // The conversation's request entry is dropped only once no requests remain for it.
                // Permission requests are refreshed either way.
                if (RequestStore.requestsFor(conversationId).isEmpty()) {
                    RequestStore.remove(conversationId)
                }
                PermissionRequestStore.refresh(conversationId)
            }
        }
    }

    private fun onFieldCompletionAck(linkType: RcLinkType, cid: String, ack: FieldCompletion.Ack) {
        // The ack is handled in the view model's scope rather than on the caller's stack.
        scope.launch {
            handleFieldCompletionAck(linkType, ack, cid)
        }
    }

    private fun onCachedMessagesLoaded(count: Int) {
        ChatLog.info(
            "AccioWork-AIChatStream",
            "loadCached \u5b8c\u6210\uff0ccid=" + conversationId + "\uff0c\u5171 " + count +
                    " \u6761\u672c\u5730\u7f13\u5b58"
        )
        // The local store is loaded only when the repository has no record of this conversation.
        if (!ConversationRepository.hasConversation(conversationId)) {
            MessageStore.load(conversationId)
        }
        val cached = MessageStore.getMessages(conversationId)
        val empty = cached.isEmpty()
        val hasCache = !empty
        publishRounds(buildRounds(cached))
        // With cached messages the page shows content at once. Otherwise it shows a loading state
        // until the fetch answers.
        if (!empty) {
            _historyPageState.postValue(ChatHistoryPageState.Content)
        } else {
            _historyPageState.postValue(ChatHistoryPageState.Loading)
        }
        // Fetches the first page: offset 0, up to 50 messages. hasCache is passed on so the
        // callback knows whether cached rounds are already on screen.
        ConversationRepository.fetchMessages(conversationId, 0, 50, true, HistoryPageCallback(this, hasCache))
    }

    private fun onFieldCompletionFailed(failure: FieldCompletion.Failure) {
        scope.launch {
            handleFieldCompletionFailure(failure)
        }
    }

    private fun onSessionBusyChanged(cid: String, busy: Boolean?) {
        val streaming = streamingStateResolver.resolve(cid, busy!!, SessionStatusStore.statusOf(cid))
        // A null result leaves the current streaming value unchanged.
        if (streaming != null) {
            _isStreaming.value = streaming
        }
    }

    /** The first title emission only updates the screen; later ones are also pushed to the sidebar. */
    private fun onTitleChanged(skipSidebarSync: Ref.BooleanRef, cid: String, title: String?) {
        // Null or empty titles are dropped. They never blank the shown title or use up the
        // first-emission sidebar skip.
        if (!title.isNullOrEmpty()) {
            _title.value = title
            if (skipSidebarSync.element) {
                skipSidebarSync.element = false
                return
            }
            SidebarTitleStore.updateTitle(cid, title)
        }
    }

    private fun createArtifactFiles(): ArtifactFileRepository {
        return ArtifactFileRepository(
            SourcingBase.getInstance().applicationContext,
            { cid: String -> resolveWorkingDir(cid) },
            { resolveWorkingDir() },
            scope
        )
    }

    private fun createArtifactPrefetcher(): ArtifactPrefetcher {
        return ArtifactPrefetcher(
            scope,
            artifactFiles,
            { cid: String -> extractArtifacts(cid) },
            { cid: String -> resolveWorkingDir(cid) },
            { cid: String -> isActiveConversation(cid) }
        )
    }

    private fun isActiveConversation(cid: String): Boolean {
        return cid == activeConversationId
    }

    private fun onStoreMessages(cid: String, messages: List<ChatMessage>) {
        // The decision depends only on whether the incoming list is empty and whether messages are
        // already shown. IGNORE leaves all state untouched.
        val decision = emissionPolicy.decide(messages.isEmpty(), latestMessages.isNotEmpty())
        if (decision == ChatStoreEmissionDecision.IGNORE) {
            return
        }
        if (decision == ChatStoreEmissionDecision.CLEAR) {
            latestMessages = emptyList()
            // Resetting the round tracking means the first non-empty emission after a clear is
            // always published as a whole list.
            lastRoundCount = 0
            lastRoundId = null
            clearRounds()
            ChatLog.info("AccioWork-ChatFlow", "[CHAT_FLOW][ViewModel] store_emit_clear cid=$cid")
            return
        }
        // Both the diff and hadMessages must be computed before latestMessages is replaced,
        // because they compare against the previous list.
        val needsRebuild = MessageListDiff.requiresRebuild(latestMessages, messages)
        val hadMessages = latestMessages.isNotEmpty()
        latestMessages = messages
        // Streaming is read before endStreaming runs, so a failed assistant message still goes
        // through the branch that matches the state it arrived under.
        val streaming = isStreaming.value == true
        val rounds = buildRounds(messages)
        // Only the last assistant message is checked, so an earlier failed message does not end
        // streaming.
        val lastAssistant = messages.lastOrNull { it.role == Role.ASSISTANT }
        if (lastAssistant?.status == Status.FAILED) {
            endStreaming(true)
        }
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
        lastRoundCount = rounds.size
        val round = rounds.lastOrNull()
        lastRoundId = round?.id
        publishRounds(rounds)
    }

    private fun isCurrentLink(cid: String, sessionId: String, linkType: RcLinkType): Boolean {
        // A link counts as current only if both the conversation and the session id for this link
        // type match. Events from an older session of the same conversation fail this check.
        return cid == activeConversationId && sessionId == sessionGateway.sessionIdFor(linkType)
    }
}
