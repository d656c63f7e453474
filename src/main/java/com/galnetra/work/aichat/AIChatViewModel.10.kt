package com.galnetra.work.aichat

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galnetra.work.aichat.components.artifacts.ArtifactPrefetcher
import com.galnetra.work.aichat.components.typewriter.ChatPlaybackController
import com.galnetra.work.aichat.model.ChatRound
import com.galnetra.work.aichat.model.HistoryRoundsUpdate
import com.galnetra.work.aichat.model.PreviousPageRoundsUpdate
import com.galnetra.work.aichat.share.ChatShareCoordinator
import com.galnetra.work.connectors.DraftStore
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.history.LoadHistoryCallback
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.store.ConversationRepository
import com.galnetra.work.sdk.aichat.store.StreamingStatusStore
import com.galnetra.work.sdk.auth.ConnectorSelection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import unnamed.AccountSession
import unnamed.ActionChannel
import unnamed.AgentModels
import unnamed.ArtifactExtParser
import unnamed.AttachmentStore
import unnamed.CatalogItem
import unnamed.ChatAction
import unnamed.ChatEvent
import unnamed.DplLogger
import unnamed.EmissionGate
import unnamed.ErrorFormatter
import unnamed.MessageStore
import unnamed.ModelResolver
import unnamed.RenderState
import unnamed.StreamingTracker

class AIChatViewModel : ViewModel() {

    var cidGeneration: Long = 0L
    var pendingHistoryLoad: Deferred<Result<Unit>>? = null
    var loadedAgent: AgentVO? = null
    var activeRequestId: String? = null

    @Volatile
    var hasMoreHistory: Boolean = false
    var loadedPageCount: Int = 0
    var pendingMessage: String? = null
    var messagesSource: LiveData<List<ChatMessage>>? = null
    var savedConnectorSelection: ConnectorSelection? = null
    var applySavedConnector: Boolean = false
    var pendingDraft: String? = null
    var actionGuard: ((() -> Unit) -> Boolean)? = null
    var sendStartedAt: Long = 0L
    var firstResponseAt: Long = 0L
    var appliedConnectorSelection: ConnectorSelection? = null
    var loadJob: Job? = null
    var observeJob: Job? = null
    var streamingSource: LiveData<Boolean>? = null
    var isStreaming: Boolean = false
    var agentLoaded: Boolean = false
    val stateMutex: Mutex = Mutex()
    val connectorSelection: LiveData<ConnectorSelection> = connectorSelectionData
    val historyUpdates = MutableLiveData<HistoryRoundsUpdate>()
    val playbackController = ChatPlaybackController()
    val processedIds = HashSet<String>()
    val emissionDecider = EmissionGate()
    val attachmentState = AttachmentStore()
    val previousPageRounds: LiveData<PreviousPageRoundsUpdate> = previousPageUpdates
    val loadingPrevious: MutableLiveData<Boolean>
    val sendingData: MutableLiveData<Boolean>
    val sending: LiveData<Boolean>
    val loadingPreviousPage: LiveData<Boolean>
    val elapsedData: MutableLiveData<Long>
    val elapsed: LiveData<Long>
    val renderState: LiveData<RenderState>
    val chatEvents: MutableLiveData<ChatEvent>
    val streamingState: MediatorLiveData<Boolean>
    val streamingTracker: StreamingTracker
    val titleMediator: MediatorLiveData<String>
    val selectedModel: MutableLiveData<CatalogItem>
    val hintText: MutableLiveData<String>
    val inputEnabled: LiveData<Boolean>
    var conversationId: String
    val conversationIdFlow: MutableStateFlow<String>
    val agentIdFlow: MutableStateFlow<String>
    var agentId: String
    var workingDir: String
    var linkType: RcLinkType
    val pendingActionData: MutableLiveData<PendingAction>
    val scope: CoroutineScope
    val artifactPrefetcherLazy: Lazy<ArtifactPrefetcher>
    val agentState: MutableLiveData<AgentVO>
    val connectorsReady: MutableLiveData<Boolean>
    val actionChannel: ActionChannel<ChatAction>
    val shareCoordinator: ChatShareCoordinator

    fun switchAgent(agentId: String) {
        // Blank or unchanged ids are ignored. Once a conversation exists, its agent is fixed.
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
        loadedAgent = null
        agentLoaded = false
        sessionGateway().revalidateSkills(linkType, agentId)
        persistWorkspacePath()
        initPluginState()
        scope.launch {
            gateway.syncSkills(linkType, agentId)
        }
        // The cached agent is shown right away, before refreshAgent and refreshWorkingDir run. It
        // may be null if the list does not contain it yet.
        val cachedAgent = sessionGateway().observeAgents(linkType).value.firstOrNull { it.id == agentId }
        agentState.value = cachedAgent
        refreshAgent(true)
        refreshWorkingDir()
        DplLogger.logVerbose("AccioWork-AIChatStream", "switchAgent: agentId=$agentId")
    }

    fun refreshAgent(force: Boolean) {
        // The model is chosen only before a conversation exists. force bypasses the agentLoaded
        // short-circuit.
        if (conversationId.isNotEmpty()) return
        if (!force && agentLoaded) return
        val agent = sessionGateway().observeAgents(linkType).value.firstOrNull { it.id == agentId }
        val defaultModel = AgentModels.defaultModel(agent, sessionGateway().observeModels(linkType).value)
        selectedModel.value =
            ModelResolver.resolve(defaultModel, sessionGateway().observeModels(linkType).value, linkType)
    }

    val artifactPrefetcher: ArtifactPrefetcher
        get() = artifactPrefetcherLazy.value

    /**
     * When the id changes, cidGeneration is bumped and any in-flight history load is cancelled, so
     * results still arriving for the old conversation can be told apart and dropped.
     */
    fun applyConversationId(newCid: String, suppressInitialEmptyEmission: Boolean) {
        if (conversationId != newCid) {
            cidGeneration += 1L
            pendingHistoryLoad?.cancel()
            pendingHistoryLoad = null
        }
        // First transition from a temporary id to a server-assigned "CID-" id.
        val becameServerCid = !conversationId.startsWith("CID-") && newCid.startsWith("CID-")
        // Attachments filed under a "pending-" id follow the conversation to its first non-blank,
        // non-pending id.
        if (conversationId.startsWith("pending-") && !newCid.isBlank() && !newCid.startsWith("pending-")) {
            attachmentState.moveToConversation(conversationId, newCid)
        }
        // The cache and the streaming tracker both need the old and new ids, so they run before
        // conversationId is overwritten.
        conversationCache().onConversationIdChanged(AccountSession.get().accountId, linkType, conversationId, newCid)
        streamingTracker.onCidChanged(conversationId, newCid, activeRequestId, streamingState.value == true)
        updateConversationId(newCid)
        resetPaging()
        // The pending draft is saved only on the first switch to a "CID-" id. It is then cleared
        // even when no app context was available to save it.
        if (becameServerCid) {
            val draft = pendingDraft
            if (draft != null) {
                val context: Context? = AccioWorkRuntime.appContext()
                if (context != null) {
                    DraftStore(context).save(draft, DraftStore.keyFor(linkType))
                }
            }
            pendingDraft = null
        }
        // appliedConnectorSelection is set for every "CID-" id. The saved selection is pushed only
        // when applySavedConnector is set.
        if (newCid.startsWith("CID-")) {
            val selection = savedConnectorSelection
            appliedConnectorSelection = selection
            if (applySavedConnector && selection != null) {
                applyConnectorSelection(selection)
            }
        }
        conversationIdFlow.value = newCid
        // These rebind the title, streaming and message observers to the new id, so nothing keeps
        // listening to the old conversation.
        observeConversationTitle(newCid)
        bindStreamingState(newCid)
        observeMessages(newCid)
        ConversationRepository.setActiveConversation(newCid)
        if (suppressInitialEmptyEmission) {
            emissionDecider.armSkip()
        }
        reloadRounds()
    }

    fun loadPreviousPage(): Boolean {
        if (conversationId.isEmpty()) return false
        if (!hasMoreHistory) return false
        // The loadingPrevious check keeps a second page request from starting while one is still
        // in flight.
        if (loadingPrevious.value != true && isHistoryPagingEnabled()) {
            if (loadedPageCount <= 0) return false
            val messages = MessageStore.getMessages(historyCid())
            if (messages.isEmpty()) return false
            // Merge keys are captured before the load, so messages that arrive with this page can
            // be recognised as new.
            val knownMergeKeys = messages.mapTo(LinkedHashSet()) { it.mergeKey }
            loadingPrevious.value = true
            val knownRoundIds = historyUpdates.value?.rounds?.map { it.id }?.toSet() ?: emptySet()
            // Pages hold 50 messages, so the offset skips every page already loaded. For example,
            // 2 loaded pages give offset 100.
            val offset = loadedPageCount * 50
            ConversationRepository.loadHistory(historyCid(), offset, 50, false, object : LoadHistoryCallback {
                override fun onError(error: Throwable) {
                    loadingPrevious.value = false
                    previousPageUpdates.value = PreviousPageRoundsUpdate(emptyList())
                    errorMessage.value = error.message
                    DplLogger.logError(
                        "AccioWork-AIChatStream",
                        "\u66f4\u65e9\u6d88\u606f\u52a0\u8f7d\u5931\u8d25: cid=${historyCid()} linkType=$linkType offset=$offset\n" +
                            ErrorFormatter.stackTrace(error),
                    )
                }

                override fun onSuccess(count: Int, serverHasMore: Boolean?) {
                    loadingPrevious.value = false
                    loadedPageCount += 1
                    // Without a server flag, a full page of 50 is taken to mean more history
                    // exists, and a short page means it does not.
                    hasMoreHistory = serverHasMore ?: (count >= 50)
                    if (count > 0) {
                        val pageMessages = MessageStore.getMessages(historyCid())
                        var rounds: List<ChatRound> = buildRounds(pageMessages, true)
                        // Keep only the rounds older than the first one already on screen.
                        val firstKnownIndex = rounds.indexOfFirst { knownRoundIds.contains(it.id) }
                        // A match at index 0 means nothing older came back, so the list is
                        // emptied. With no match at all (-1), every built round is kept.
                        if (firstKnownIndex > 0) {
                            rounds = rounds.subList(0, firstKnownIndex)
                        } else if (firstKnownIndex != -1 || rounds.isEmpty()) {
                            rounds = emptyList()
                        }
                        // Artifacts are collected only when at least one message not seen before
                        // this load carries a parsable artifact ext.
                        val hasNewArtifacts = pageMessages.any {
                            !knownMergeKeys.contains(it.mergeKey) && ArtifactExtParser.parse(it.ext).isNotEmpty()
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
                        "\u66f4\u65e9\u6d88\u606f\u52a0\u8f7d\u5b8c\u6210\uff0ccid=${historyCid()}\uff0c\u5171 $count \u6761, offset=$offset, loadedPageCount=$loadedPageCount, hasMore=$hasMoreHistory",
                    )
                }
            })
            // Returns true only when a request was actually started. Every early exit returns
            // false.
            return true
        }
        return false
    }

    fun persistAgentSelection(agentId: String) {
        if (agentId.isBlank()) return
        val current = agentState.value
        // The current agentState is preferred, then loadedAgent, then the runtime agent list. If
        // none match, nothing is remembered.
        if (current != null && current.id == agentId) {
            sessionGateway().rememberAgent(linkType, current)
            return
        }
        val agent = loadedAgent?.takeIf { it.id == agentId }
            ?: AccioWorkRuntime.agentsFlow(linkType).value.firstOrNull { it.id == agentId }
            ?: return
        sessionGateway().rememberAgent(linkType, agent)
    }

    fun refreshWorkingDir() {
        if (conversationId.isNotEmpty()) return
        // An already set working dir is kept. Only a blank one is filled from the agent's trimmed
        // default project dir, or else "".
        if (workingDir.isBlank()) {
            val agent = sessionGateway().observeAgents(linkType).value.firstOrNull { it.id == agentId }
            val dir = agent?.defaultProject?.dir?.trim()
            workingDir = dir ?: ""
        }
        hintText.value = formatWorkingDir(workingDir)
    }

    fun requiredPluginIds(): Set<String> =
        agentState.value?.requiredPluginIds?.toSet() ?: emptySet()

    fun bindStreamingState(cid: String) {
        val previousSource = streamingSource
        // The previous cid's source is removed first, so only one conversation ever drives
        // streamingState.
        if (previousSource != null) {
            streamingState.removeSource(previousSource)
        }
        val source = MessageStore.observeStreaming(cid)
        streamingSource = source
        val resolved = streamingTracker.resolve(cid, source.value == true, StreamingStatusStore.lastKnown(cid))
        // When the tracker cannot decide, the current streaming value is kept rather than reset to
        // false.
        isStreaming = resolved ?: (streamingState.value == true)
        streamingState.addSource(source) { value -> onStreamingChanged(cid, value) }
    }

    companion object
}
