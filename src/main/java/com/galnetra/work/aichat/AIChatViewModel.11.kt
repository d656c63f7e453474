package com.galnetra.work.aichat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.galnetra.work.aichat.share.ChatShareCoordinator
import com.galnetra.work.aichat.track.FifoBoundedSet
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.agentinstall.AccioWorkConversationOption
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.store.ConversationRepository
import com.galnetra.work.sdk.auth.ConnectorSelection

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

import unnamed.ArtifactRef
import unnamed.ChatEvent
import unnamed.ChatEventBus
import unnamed.ConversationOptionCatalog
import unnamed.DplLogger
import unnamed.GalleryImage
import unnamed.ModelOption
import unnamed.ModelSelectionResolver
import unnamed.OpenClawMediaCache
import unnamed.TempConversationState

class AIChatViewModel : ViewModel() {
    companion object {
        private const val TAG = "AccioWork-AIChatStream"
    }

    private lateinit var agentType: String
    private lateinit var linkType: RcLinkType
    private var streamJob: Job? = null
    private var loadJob: Job? = null
    private var connectorSelectionSet: Boolean = false

    private val stateMutex = Mutex()
    private var titleLive3: LiveData<String>? = null

    private var lastSyncTime = 0L
    lateinit var conversationId: String
    val isLoading2 = MutableLiveData<Boolean>()
    val connectorSelection3: LiveData<ConnectorSelection> = connectorSelectionData
    lateinit var historyLoading: MutableLiveData<Boolean>
    lateinit var canSend3: LiveData<Boolean>
    lateinit var currentTempCid: LiveData<TempConversationState>

    lateinit var cacheRecorder: OpenClawMediaCache
    lateinit var titleMediator: MediatorLiveData<String>

    private lateinit var agentId: String
    lateinit var selectedModel: MutableLiveData<ModelOption>
    lateinit var hintText: MutableLiveData<String>

    private var isLoading = false

    private var isStreaming = false

    private lateinit var conversationIdFlow: MutableStateFlow<String>
    lateinit var recentClientIds: FifoBoundedSet<String>
    lateinit var optionState: MutableLiveData<ChatUiState?>
    private lateinit var cachedMessages: List<ChatMessage>

    private var isActive = false
    lateinit var agentState: MutableLiveData<AgentVO?>
    lateinit var titleLive: LiveData<String>

    lateinit var lazyHelper: Lazy<*>
    lateinit var artifactPrefetcherLazy: Lazy<*>
    lateinit var shareCoordinator: ChatShareCoordinator
    var lastUpdateTime = 0L
    lateinit var eventChannel: ChatEventBus<ChatEvent>
    lateinit var scope: CoroutineScope
    lateinit var agentInfoLive: LiveData<AgentVO?>

    var messagesSource: LiveData<List<ChatMessage>>? = null
    var agent: AgentVO? = null
    var pendingText: String? = null

    /** Id of the selected conversation option, if any. */
    var pendingConversationId: String? = null

    private var optionUserSelected: Boolean = false

    var awaitingBinding = false

    val isBypassSandbox: Boolean
        get() = connectorSelectionSet

    /**
     * Picks the model with the given id from the gateway's list; falls back to the default model id
     * and builds a placeholder entry when the id is not listed.
     */
    fun applySelectedModel(modelId: String?, displayName: String?) {
        // A null or blank id falls back to the default model id, so a model is always posted.
        val id = modelId?.takeIf { it.isNotBlank() } ?: ModelOption.defaultOption().id
        val models = sessionGateway.modelsFlow(linkType).value
        // When the id is not in the gateway's list, a placeholder is built. Its name is the given
        // display name, then the default model's display name for the default id, then the raw id.
        // It is marked default only when the id equals the default id.
        val model = models.firstOrNull { it.id == id } ?: run {
            val name = displayName?.takeIf { it.isNotBlank() }
                ?: if (id == ModelOption.defaultOption().id) ModelOption.defaultOption().displayName else id
            ModelOption(id, name, isDefault = id == ModelOption.defaultOption().id)
        }
        // postValue lets this run off the main thread; the value shows up on a later main-thread
        // pass.
        selectedModel.postValue(ModelSelectionResolver.resolve(model, models, linkType))
    }

    fun isReady(): Boolean {
        return awaitingBinding
    }

    fun rememberClientId(cid: String) {
        recentClientIds.add(cid)
    }

    fun syncSelectedAgent() {
        val aid = effectiveAgentId
        sessionGateway.selectAgent(linkType, aid)
    }

    fun selectConversationOption(optionId: String?, displayName: String?) {
        val binding = HistoryConversationOptionBinding.forConversation(pendingConversationId)
            .select(optionId, displayName)
        pendingConversationId = binding.optionId
        optionState.value = binding.optionId?.let { ChatUiState(it, binding.displayName, false) }
        optionUserSelected = binding.userSelected
        loadConversationOptions()
    }

    fun postEvent(data: ChatEvent): Boolean {
        return eventChannel.offer(data)
    }

    private fun forgetClientId(cid: String) {
        recentClientIds.remove(cid)
    }

    /** Switches the title mediator to the title source of the given conversation. */
    private fun observeConversationTitle(cid: String) {
        // Drop the previous conversation's title source first so the mediator follows only one
        // conversation.
        titleLive3?.let { titleMediator.removeSource(it) }
        val source = ConversationRepository.titleLiveData(cid)
        titleLive3 = source
        val hasTitle = Ref.BooleanRef()
        // Records whether a title already existed when the switch happened; the flag is shared
        // with every later update for this source.
        hasTitle.element = !source.value.isNullOrEmpty()
        titleMediator.addSource(source) { title -> onTitleUpdated(hasTitle, cid, title) }
    }

    /** Rebuilds the option state for the selected option from the latest option list. */
    fun refreshOptionState(options: List<AccioWorkConversationOption>) {
        // Without a selected, non-blank option id the current state is left untouched.
        val optionId = pendingConversationId?.takeIf { it.isNotBlank() } ?: return
        val option = options.firstOrNull { it.id == optionId }
        // An option missing from the list or with a blank name keeps the name already shown.
        val displayName = option?.displayName?.takeIf { it.isNotBlank() }
            ?: optionState.value?.displayName
        // Unavailable when the option is missing from the list or reports itself as not available.
        val unavailable = !(option != null && option.isAvailable)
        val avatar = option?.avatar?.takeIf { it.isNotBlank() }
        optionState.value = ChatUiState(optionId, displayName, unavailable, avatar)
    }

    fun availableModels(): List<ModelOption> {
        return sessionGateway.modelsFlow(linkType).value
    }

    /**
     * Resolves the current agent from the gateway's list, the cached agent or [findCurrentAgent].
     * Keeps watching the list when the agent is not listed yet or no working dir is known.
     */
    fun resolveCurrentAgent() {
        if (agentId.isEmpty()) {
            setCurrentAgent(null)
            return
        }
        val listed = sessionGateway.agentsFlow(linkType).value.firstOrNull { it.id == agentId }
        // Order of preference is the gateway's list, then the cached agent with the same id, then
        // findCurrentAgent.
        val resolved = listed ?: agent?.takeIf { it.id == agentId } ?: findCurrentAgent()
        setCurrentAgent(resolved)
        val missingFromList = listed == null
        // A missing working dir only matters for a conversation that has no id yet.
        val missingDir = conversationId.isEmpty() && resolved?.defaultProject?.dir.isNullOrEmpty()
        if (!missingFromList && !missingDir) {
            return
        }
        scope.launch {
            sessionGateway.agentsFlow(linkType).collect { agents ->
                agents.firstOrNull { it.id == agentId }?.let { setCurrentAgent(it) }
            }
        }
    }

    fun applyConversationWorkspacePath(path: String?) {
        val trimmed = path?.trim()
        val previous = agentType
        // A blank path keeps the previous value; it is only logged when there is no previous value
        // either.
        if (!trimmed.isNullOrEmpty()) {
            agentType = trimmed
        } else if (previous.isBlank()) {
            DplLogger.e(TAG, "applyConversationWorkspacePath missing path: cid=$conversationId linkType=$linkType")
        }
        hintText.postValue(resolveWorkspacePath(agentType))
        // A VPS conversation whose workspace changed must re-render its rounds.
        val shouldRefreshRounds = linkType == RcLinkType.VPS && !trimmed.isNullOrEmpty() &&
            trimmed != previous && cachedMessages.isNotEmpty()
        val cid = conversationId
        if (linkType == RcLinkType.VPS && !trimmed.isNullOrEmpty() && cid.isNotBlank() &&
            artifactRepository.isAvailable()
        ) {
            // Prefetched artifacts for the conversation are dropped only when the workspace was
            // actually relocated.
            val relocation = artifactRepository.relocateWorkspace(cid, trimmed)
            if (relocation != null) {
                artifactPrefetcher.invalidate(cid)
            }
            scope.launch {
                if (shouldRefreshRounds) {
                    showRounds(filterRounds(cachedMessages))
                }
            }
            // Return so the rounds are shown once, from the coroutine, and not again below.
            return
        }
        if (shouldRefreshRounds) {
            showRounds(filterRounds(cachedMessages))
        }
    }

    fun observeBypassSandbox() {
        scope.launch {
            AccioWorkRuntime.bypassSandboxFlow.collect { enabled ->
                connectorSelectionSet = enabled
            }
        }
    }

    /**
     * Returns the working directory of the conversation, falling back to the current agent's
     * default project dir; an empty string when neither is known.
     */
    fun resolveWorkingDir(): String {
        // The first non-blank dir is kept in agentType, so later calls skip the gateway lookup.
        if (agentType.isNotBlank()) {
            return agentType
        }
        val agent = sessionGateway.agentsFlow(linkType).value.firstOrNull {
            it.id == agentId
        }
        val dir = agent?.defaultProject?.dir?.trim().orEmpty()
        // An empty dir is not stored, so a later call looks it up again.
        if (dir.isNotEmpty()) {
            agentType = dir
        }
        return agentType
    }

    fun updateBypassSandbox(value: Boolean, onDeviceOffline: () -> Unit, onError: (String) -> Unit) {
        // When the PC is offline no update is attempted and only the offline callback runs.
        if (isPcOffline) {
            onDeviceOffline()
            return
        }
        scope.launch {
            AccioWorkRuntime.updateBypassSandbox(value, onError)
        }
    }

    fun setCurrentAgent(current: AgentVO?) {
        // Captured before the assignment to detect the first change from no agent to an agent.
        val previous = agentState.value
        agentState.value = current
        clearRenderState()
        refreshWorkingDir()
        // History is restored only on that first change, and only if messages were already cached.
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
        scope.launch {
            ConversationOptionCatalog.optionsFlow().collect { options ->
                refreshOptionState(options)
            }
        }
    }

    /**
     * Resolves a gallery image: a cached artifact file first, then the CDN url, then a local file
     * fetched through the artifact repository.
     */
    private suspend fun resolveGalleryImage(
        cid: String,
        linkType: RcLinkType,
        root: String,
        ref: ArtifactRef
    ): GalleryImage.Source? {
        // Without the artifact repository no source is returned, even when a CDN url exists.
        if (!artifactRepository.isAvailable()) return null
        val cdnUrl = ref.cdnUrlOrNull?.takeIf { it.isNotEmpty() }
        // A cached file wins over the CDN url; the url is still passed along with it.
        artifactRepository.lookupCachedFile(cid, ref)
            ?.let { return GalleryImage.Source(cdnUrl, it, true) }
        if (cdnUrl != null) {
            return GalleryImage.Source(cdnUrl, fromOpenClawMedia = true)
        }
        // The local file is fetched only when there is no CDN url.
        val request = artifactRepository.createRequest(cid, linkType, ref, root)
        val localPath = artifactRepository.getLocalFile(request)
        if (localPath != null) {
            return GalleryImage.Source(cachedPath = localPath, fromOpenClawMedia = true)
        }
        return null
    }
}
