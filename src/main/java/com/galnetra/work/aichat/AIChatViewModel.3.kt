package com.galnetra.work.aichat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.typewriter.ChatPlaybackController
import com.galnetra.work.aichat.model.ChatHistoryPageState
import com.galnetra.work.aichat.model.ChatRound
import com.galnetra.work.aichat.model.HistoryRoundsUpdate
import com.galnetra.work.aichat.model.PreviousPageRoundsUpdate
import com.galnetra.work.aichat.model.StreamingRoundUpdate
import com.galnetra.work.aichat.route.AIChatRoute
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.store.PermissionRequestStore
import com.galnetra.work.sdk.auth.ConnectorSelection
import com.galnetra.work.session.AccioWorkPcDeviceGateway
import com.galnetra.work.session.AccioWorkServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import unnamed.ArtifactRef
import unnamed.ArtifactState
import unnamed.CacheRecorder
import unnamed.ChatLinkAction
import unnamed.ComposePluginItem
import unnamed.DplLogger
import unnamed.ModelVO
import unnamed.PluginCatalog
import unnamed.RenderCompleteData
import unnamed.RoundTracker
import unnamed.SelectionHistory
import unnamed.SupplierCard

class AIChatViewModel : ViewModel() {

    private var initialAgent: AgentVO? = null
    private var conversationOptionId: String? = null
    private var optionBindingResolved = false
    private var routeHint: String? = null
    private var messagesObserver: Observer<List<ChatMessage>>? = null
    private var messagesSource: LiveData<List<ChatMessage>>? = null
    private var historyLoaded = false
    private var connectorSelection: ConnectorSelection? = null
    private var connectorChangedByUser = false
    private var autoScrollPaused = false
    private var connectorSelectionVersion = 0L
    private var lastSyncTime = 0L
    private var historyJob: Job? = null
    private var streamingJob: Job? = null
    private var connectorSelectionSet = false
    private var awaitingFirstTurn = false
    private var currentRoute: AIChatRoute? = null
    private var isSending = false
    private var historyVersion = 0L
    private val sendMutex = Mutex()
    val connectorSelectionLiveData: LiveData<ConnectorSelection> = connectorSelectionData
    private val historyUpdates = MutableLiveData<HistoryRoundsUpdate>()
    val historyRounds: LiveData<HistoryRoundsUpdate> = historyUpdates
    private val streamingUpdates = MutableLiveData<StreamingRoundUpdate>()
    val streamingRounds: LiveData<StreamingRoundUpdate> = streamingUpdates
    private val playbackController = ChatPlaybackController()
    private val requestTracker = RoundTracker()
    private val dismissedIds = HashSet<String>()
    private val previousPageRounds: LiveData<PreviousPageRoundsUpdate> = previousPageUpdates
    private val loadingIndicator = MutableLiveData<Boolean>()
    private val historyPageState: LiveData<ChatHistoryPageState> = MutableLiveData()
    private val toastMessage = MutableLiveData<String>()
    private val pageLoading: LiveData<Boolean> = MutableLiveData()
    private val errorMessageData = MutableLiveData<String>()
    private val errorMessage: LiveData<String> = errorMessageData
    private val renderComplete: LiveData<RenderCompleteData> = MutableLiveData()
    private val linkAction = MutableLiveData<ChatLinkAction>()
    private val streamingActive: LiveData<Boolean> = MutableLiveData()
    private lateinit var cacheRecorder: CacheRecorder
    private val pluginCatalogState: LiveData<PluginCatalog> = MutableLiveData()
    private val inputPrefill = MutableLiveData<String>()
    private val inputPrefillText: LiveData<String> = inputPrefill
    private val panelVisible = MutableLiveData<Boolean>()
    private var conversationId: String = ""
    private val conversationIdFlow = MutableStateFlow("")
    private var agentId: String = ""
    private lateinit var linkType: RcLinkType
    private val chatScope: CoroutineScope = MainScope()
    private lateinit var lazyHelper: Lazy<*>
    private val agentLiveData = MutableLiveData<AgentVO>()
    private val agentState: LiveData<AgentVO> = agentLiveData
    private val openArtifactPath = MutableLiveData<String>()
    private val artifactState = MutableLiveData<ArtifactState>()
    private lateinit var modelSelection: SelectionHistory<ModelVO>
    private lateinit var permissionRequestObserver: Observer<List<PermissionRequestStore.Request>>

    companion object

    fun clearOpenArtifactPath() {
        // Null clears the last path so an observer that reattaches does not get it again.
        openArtifactPath.value = null
    }

    fun errorMessages(): LiveData<String> {
        return errorMessage
    }

    private fun openImageArtifact(ref: ArtifactRef) {
        // Reads the conversation id and link type before launching, so a download started here
        // keeps using them if they change meanwhile.
        val conversationId = conversationId
        val type = linkType
        if (!artifactRepository().isAvailable()) {
            return
        }
        val cached = artifactRepository().cachedPath(conversationId, ref)
        // A cache hit sets the path at once, without a coroutine.
        if (cached != null) {
            openArtifactPath.value = cached
            return
        }
        // MainScope runs on the main dispatcher, so setting .value inside the coroutine is
        // allowed.
        chatScope.launch {
            val path = artifactRepository().download(type, conversationId, ref)
            // A null download result leaves openArtifactPath unchanged.
            if (path != null) {
                openArtifactPath.value = path
            }
        }
    }

    fun askAboutSupplier(supplier: SupplierCard) {
        sendWithRefCards(
            AccioWorkRuntime.getString(R.string.work_supplier_ai_deal),
            listOf(supplier.toRefCard())
        )
    }

    fun clearArtifactState() {
        artifactState.value = null
    }

    private fun pcDeviceGateway(): AccioWorkPcDeviceGateway {
        return AccioWorkServices.pcDeviceGateway()
    }

    // Blocks a send while the conversation's option binding is still unresolved.
    private fun ensureOptionBindingResolved(): Boolean {
        // An empty conversation id or a blank option id always lets the send through. Otherwise it
        // starts a binding refresh, shows a loading toast and returns false, so the caller must
        // send again later.
        if (conversationId.isNotEmpty()) {
            val optionId = conversationOptionId
            if (optionId != null && !optionId.isBlank() && !optionBindingResolved) {
                refreshConversationBinding(conversationId)
                toastMessage.value = AccioWorkRuntime.getString(R.string.work_loading)
                DplLogger.e(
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
        // Ignores repeats of the stored value, but only after a selection has been set. Non-user
        // calls arrive before any user change have no effect, because connectorSelectionSet stays
        // false.
        if (connectorSelectionSet && connectorSelection == value) {
            return
        }
        if (userInitiated) {
            connectorChangedByUser = true
            connectorSelectionSet = true
            // The version advances only on user changes, not on programmatic syncs.
            connectorSelectionVersion += 1L
        }
        if (connectorSelectionSet) {
            connectorSelection = value
            // Publishing happens only for user changes with a non-null value on a conversation
            // whose id starts with "CID-".
            if (userInitiated && value != null && conversationId.startsWith("CID-")) {
                val ali1688ConnectIds = value.ali1688ConnectIds
                // Publishes a copy whose connect ids come from toList(), so later changes to the
                // caller's list do not reach the published value.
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
        val currentAgentId = resolvedAgentId()
        // Only an agent whose id matches the resolved id is used. The live value wins over the
        // initial agent, and if neither matches, null is passed.
        val agent = agentLiveData.value?.takeIf { it.id == currentAgentId }
            ?: initialAgent?.takeIf { it.id == currentAgentId }
        return sessionGateway().filterPlugins(linkType, agent, plugins)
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
        // postValue can be called from any thread. Several posts before the main thread runs keep
        // only the last value.
        loadingIndicator.postValue(value)
    }

    fun resolvedAgentId(): String {
        // With a route, agentId is returned as is, even when blank. Without one, a blank id falls
        // back to the link type's default agent, then to "".
        if (currentRoute != null) {
            return agentId
        }
        return agentId.takeUnless { it.isBlank() }
            ?: sessionGateway().defaultAgentId(linkType)
            ?: ""
    }

    fun roundTracker(): RoundTracker {
        return requestTracker
    }

    fun cachedPlugins(): List<ComposePluginItem> {
        return sessionGateway().pluginState(linkType).value?.plugins ?: emptyList()
    }

    fun syncPlayback(foreground: Boolean, preserve: Boolean, enabled: Boolean?) {
        // The typewriter toggle runs before the foreground change, and rounds released by either
        // are rendered in that order.
        if (enabled != null) {
            for (round in playbackController.setTypewriterEnabled(enabled)) {
                renderRound(round)
            }
        }
        for (round in playbackController.setForeground(foreground, preserve)) {
            renderRound(round)
        }
        // Pending rounds are drained only in the foreground. An empty drain posts nothing and
        // leaves historyVersion unchanged.
        if (foreground) {
            val rounds = playbackController.drainPendingRounds()
            if (rounds.isNotEmpty()) {
                historyUpdates.value = HistoryRoundsUpdate(++historyVersion, rounds)
            }
        }
    }

    fun pcDeviceName(): String {
        return pcDeviceGateway().deviceName()
    }

    fun isResponding(): Boolean {
        // Counts as responding while streaming or while the tracker still has a request in flight.
        return streamingActive.value == true || requestTracker.hasInFlight(isCloudMode())
    }

    fun pluginScopeKey(): String {
        val gateway = sessionGateway()
        val type = linkType
        val currentAgentId = resolvedAgentId()
        val value = conversationIdFlow.value
        // A blank conversation id is passed as null, so the key depends only on link type and
        // agent.
        return gateway.pluginScopeKey(type, currentAgentId, value.takeUnless { it.isBlank() })
    }

    fun detachMessagesObserver() {
        // With no observer attached, this only clears both fields.
        val observer = messagesObserver
        if (observer != null) {
            messagesSource?.removeObserver(observer)
        }
        messagesObserver = null
        messagesSource = null
    }

    private fun routeKey(): String {
        return AIChatRoute.buildKey(
            agentId,
            routeHint,
            initialAgent?.agentType,
            agentLiveData.value?.agentType
        )
    }

    fun prefetchPluginsForPanel() {
        // Refreshes the panel from current data first, then fetches in the background.
        refreshPluginPanel()
        chatScope.launch {
            sessionGateway().prefetchPlugins(linkType)
        }
    }

    /**
     * Captures the conversation, agent and link type before launching, so the request targets what
     * was current when it was called.
     */
    fun setPluginBinding(
        pluginId: String,
        enabled: Boolean,
        onComplete: (Result<List<String>>) -> Unit
    ) {
        val conversationId = conversationIdFlow.value
        val agentId = resolvedAgentId()
        val link = linkType
        val contextKey = sessionGateway().pluginContextKey(link, agentId)
        chatScope.launch {
            val result = sessionGateway().setPluginBinding(
                link,
                agentId,
                pluginId,
                enabled,
                conversationId.takeUnless { it.isBlank() }
            )
            // The result is delivered only if the plugin context still matches. If bindings are
            // per conversation, the conversation must also be unchanged. Otherwise onComplete is
            // never called and the caller gets no callback.
            if (contextKey == sessionGateway().pluginContextKey(linkType, resolvedAgentId()) &&
                (sessionGateway().bindsPerAgent(linkType) || conversationId == conversationIdFlow.value)
            ) {
                onComplete(result)
            }
        }
    }

    private fun deviceUnavailableMessage(): String {
        if (pcDeviceGateway().isUnpaired()) {
            return AccioWorkRuntime.getString(R.string.work_chat_device_unpaired_message)
        }
        return AccioWorkRuntime.getString(R.string.work_chat_device_disconnected_message)
    }

    fun pluginCatalog(): LiveData<PluginCatalog> {
        return pluginCatalogState
    }

    /**
     * Shares historyVersion with syncPlayback, so every history update gets a strictly higher
     * number, for example 4 then 5, whichever path produced it.
     */
    fun buildHistoryUpdate(rounds: List<ChatRound>): HistoryRoundsUpdate {
        return HistoryRoundsUpdate(
            ++historyVersion,
            playbackController.prepareHistoryRounds(
                playbackSessionKey(),
                rounds,
                streamingActive.value == true,
                false
            )
        )
    }
}
