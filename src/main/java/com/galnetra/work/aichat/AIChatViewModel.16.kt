package com.galnetra.work.aichat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galnetra.android.app.R
import com.galnetra.work.aichat.model.ChatHistoryPageState
import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.aichat.model.ItemContext
import com.galnetra.work.aichat.track.FifoBoundedSet
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.model.Role
import com.galnetra.work.sdk.aichat.model.UserFeedback
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.store.PermissionRequestStore
import com.galnetra.work.sdk.aichat.store.SessionStatusStore
import com.galnetra.work.sdk.auth.ConnectorSelection
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import unnamed.AccioWorkRuntimeHelpers
import unnamed.AgentCatalogCache
import unnamed.AnalyticsReporter
import unnamed.ArtifactCardItem
import unnamed.ArtifactRef
import unnamed.ArtifactState
import unnamed.ChatEvent
import unnamed.ChatFeedbackUtil
import unnamed.ChatLinkAction
import unnamed.ChatStreamEvent
import unnamed.ConversationStateStore
import unnamed.DplLogger
import unnamed.EventEmitter
import unnamed.FileAction
import unnamed.FileTypeRegistry
import unnamed.MarkdownLinkHandler
import unnamed.MessageStore
import unnamed.MessageToolbarItem
import unnamed.ModelVO
import unnamed.ProductCardData
import unnamed.ReasoningItem
import unnamed.RenderCompleteData

class AIChatViewModel : ViewModel() {

    companion object {
        const val PAGE_SIZE = 50
        const val CHAT_FLOW_LOG_TAG = "AccioWork-ChatFlow"
        const val PLUGIN_ROUTE_LOG_TAG = "AccioWork-PluginRoute"
    }

    // ========== Event System ==========
    private lateinit var events: EventEmitter<ChatEvent>

    // ========== State ==========
    private lateinit var linkType: RcLinkType
    private lateinit var conversationId: String
    private lateinit var agentType: String
    private lateinit var agentId: String
    private var agent: AgentVO? = null
    private var isActive: Boolean = false
    private lateinit var recentClientIds: FifoBoundedSet<String>
    private lateinit var connectionEvents: LiveData<ModelVO>
    private var activeConversationId: String? = null
    private var fetchJob: Job? = null
    private val mutex = Mutex()
    private lateinit var lazyDelegate: Lazy<Any>

    /** Temp cid for an in-flight new-chat send; rebound to real cid on field completion. */
    private var pendingTempCid: String? = null
    private var pendingClientId: String? = null
    private var fieldCompletionTimeoutJob: Job? = null

    /** Temp cid whose send was stopped by the user; the conversation is stopped once its real cid arrives. */
    private var lastRequestId: String? = null

    private var cachedTitle: String? = null
    private var connectorSelection: ConnectorSelection? = null
    private var connectorHint: ((sendAction: () -> Unit) -> Boolean)? = null
    private var connectorRevision: Long = 0
    private var lastUpdateTime: Long = 0
    private var lastActionTime: Long = 0

    private val connectorSelectionData = MutableLiveData<ConnectorSelection?>()

    // ========== Cache & Tracking ==========
    private var agentCache: Map<String, AgentCatalogCache.Entry> = emptyMap()
    private val dismissedRoundIds = hashSetOf<String>()
    private val dismissedIds = hashSetOf<String>()

    // ========== LiveData ==========
    private val historyLoading = MutableLiveData<Boolean>()
    private val historyPageState = MutableLiveData(ChatHistoryPageState())
    private val errorMessage = MutableLiveData<String>()
    private val errorMessage2 = MutableLiveData<String?>()
    private val attachmentListLive: LiveData<List<PermissionRequestStore.PermissionRequest2>> = MutableLiveData(emptyList())
    private val errorState = MutableLiveData<ChatLinkAction?>()
    private val fileRequestMutable = MutableLiveData<FileAction?>()
    private lateinit var titleLive: LiveData<String>

    private val agentState = MutableLiveData<AgentVO?>()
    private val scope = AccioWorkRuntimeHelpers.getViewModelScope(this)

    // ========== State Machine ==========
    private lateinit var conversationIdFlow: MutableStateFlow<String>
    private lateinit var activeCidFlow: MutableStateFlow<String>

    private lateinit var conversationId2: LiveData<ArtifactState>
    private lateinit var isBusy: LiveData<Boolean?>
    private lateinit var artifactStateLive: LiveData<ChatLinkAction?>

    /** Cancel an active new-chat connection before cid exists. */
    fun cancelPendingSend() {
        // The id is captured before the fields are cleared so the client can still be removed.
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
    suspend fun onFieldsCompleted(ack: ChatStreamEvent.FieldsCompleted, queryScope: String) {
        // With no pending temp cid, the ack is ignored, so a repeated or late ack after rebinding
        // or cancelPendingSend does nothing.
        val tempCid = pendingTempCid ?: return
        val clientId = pendingClientId
        // A mismatch is rejected only when both client ids are known; if either side is null, the
        // ack is accepted.
        if (clientId != null && ack.clientId != null && ack.clientId != clientId) {
            DplLogger.e(
                "AccioWork-AIChatStream",
                "onFieldsCompleted: clientId mismatch, ignore. expected=$clientId actual=${ack.clientId}"
            )
            return
        }
        // A blank cid returns before any pending state is cleared, so a later ack can still
        // complete the rebind.
        val cid = ack.cid.takeIf { it.isNotBlank() } ?: return
        // Pending state is cleared before the suspending calls below, so a second ack arriving
        // meanwhile returns at the first check.
        pendingTempCid = null
        pendingClientId = null
        fieldCompletionTimeoutJob?.cancel()
        fieldCompletionTimeoutJob = null
        // The stop is matched against the temp cid because the user could only stop the send
        // before the real cid existed.
        val stopRequested = lastRequestId == tempCid
        if (stopRequested) {
            lastRequestId = null
        }
        // This is read before switchConversation changes conversationId, so it records whether the
        // temp chat was on screen when the ack arrived.
        val isCurrent = conversationId == tempCid
        // When the user already stopped the send, this passes false.
        MessageStore.registerConversation(cid, !stopRequested)
        ConversationStateStore.bindLinkType(cid, linkType)
        MessageStore.rebindConversation(tempCid, cid)
        ack.agentId?.takeIf { it.isNotBlank() }?.let { newAgentId ->
            getSessionGateway().rememberAgent(linkType, queryScope, newAgentId)
            agentId = newAgentId
            getSessionGateway().setActiveAgent(linkType, newAgentId)
            if (isCurrent) {
                activeCidFlow.value = newAgentId
                AccioWorkRuntime.getAgentsFlow(linkType).value.firstOrNull { it.id == newAgentId }?.let { vo ->
                    agent = vo
                    agentState.value = vo
                }
            }
        }
        // This uses the agent id just taken from the ack when one was present, otherwise the one
        // already held.
        agentId.takeIf { it.isNotBlank() }?.let { currentAgentId ->
            getSessionGateway().syncConversation(linkType, currentAgentId, cid)
        }
        if (isCurrent) {
            switchConversation(cid, suppressInitialEmptyEmission = true)
            ack.workspacePath?.takeIf { it.isNotBlank() }?.let { applyConversationWorkspacePath(it) }
        }
        // The stop is sent only now because stopConversation needs the real cid.
        if (stopRequested) {
            MessageStore.setStreaming(cid, false)
            SessionStatusStore.setStreaming(cid, false, "user-stop-after-field-completion")
            getSessionGateway().stopConversation(linkType, cid, agentId).exceptionOrNull()?.let { e ->
                DplLogger.e(
                    "AccioWork-AIChatStream",
                    "stopConversation after field completion failed\n${e.stackTraceToString()}"
                )
            }
        }
        // This prefers the locally held client id, then the ack's, then an empty string.
        getSessionGateway().removeClient(clientId ?: ack.clientId ?: "")
        DplLogger.d("AccioWork-AIChatStream", "onFieldsCompleted: rebound tempCid=$tempCid -> cid=$cid")
        if (linkType == RcLinkType.PC) {
            AccioWorkRuntime.refreshConversationList()
        }
    }

    // ========== Connector ==========
    fun getConnectorSelection(): ConnectorSelection? = connectorSelection

    fun getLinkType(): RcLinkType = linkType

    fun getArtifactState(): LiveData<ArtifactState> = conversationId2

    fun getPermissionRequests(): LiveData<List<PermissionRequestStore.PermissionRequest2>> = attachmentListLive

    // ========== Message Actions ==========
    fun sendMessage(content: String, refCards: List<Map<String, Any>>): Boolean {
        // Each check returns false without sending; true means submitMessage was called.
        if (isBusy.value == true || isResponding() || isPlaying()) {
            errorMessage.value = AccioWorkRuntime
                .getLocalizedString(R.string.work_send_blocked_reply_in_progress)
            return false
        }
        // The hint receives a retry lambda that re-enters sendMessage; a false result blocks this
        // attempt.
        if (connectorHint != null && !connectorHint!!.invoke { sendMessage(content, refCards) }) return false
        if (isPcOffline()) {
            reportUploadStageDefault(content, "environment_not_ready")
            errorMessage.value = getDeviceStatusMessage()
            return false
        }
        if (conversationId.isEmpty()) return false
        // A blank agent id starts a detail refresh and shows a loading message instead of sending.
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
        submitMessage(content, refCards = refCards)
        return true
    }

    fun askAiDeal(product: ProductCardData) {
        sendMessage(
            AccioWorkRuntime.getLocalizedString(R.string.work_supplier_ai_deal),
            listOf(product.toRefCard())
        )
    }

    fun openUrlPreview(url: String, item: ChatItem?) {
        // The current conversation id always replaces the one carried by the item.
        val ctx = (item?.itemContext ?: ItemContext()).copy(conversationId = conversationId)
        errorState.value = MarkdownLinkHandler.parseLink(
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
        if (cid.isEmpty()) {
            errorMessage.value = AccioWorkRuntime
                .getLocalizedString(R.string.work_file_preview_not_ready)
            return
        }
        if (FileTypeRegistry.isImageFile(ref.resolvedPath)) {
            openImageArtifact(ref)
            return
        }
        val workspaceRoot = resolveWorkspacePath()
        // A blank VPS workspace root is only logged, and the request still goes ahead with it.
        if (linkType == RcLinkType.VPS && workspaceRoot.isBlank()) {
            DplLogger.i(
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
        // The cid and link type are captured before launching, so the gallery loads for the
        // conversation that was open at tap time.
        val cid = conversationId
        val lt = linkType
        if (cid.isEmpty()) {
            errorMessage.value = AccioWorkRuntime
                .getLocalizedString(R.string.work_file_preview_not_ready)
            return
        }
        // 从当前 card 收集全部图片
        val localImages = cardItem.artifactItems.filter {
            FileTypeRegistry.isImageFile(it.resolvedPath)
        }
        // indexOf relies on ArtifactRef equality; a ref not found among the card's images gives
        // -1.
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
            it.id == item.localId && it.role === Role.ASSISTANT
        } ?: return
        // Tapping the rating that is already set clears it (null); any other tap sets the clicked
        // value.
        val rating: UserFeedback? = if (message.userFeedback == clicked) null else clicked
        val requestId = ChatFeedbackUtil.findRequestId(message, messages)

        val agentId = message.agentId?.takeIf { it.isNotBlank() } ?: item.agentIdNullable
        val agentName = agentId?.let { id ->
            (AccioWorkRuntime.getAgentsFlow(linkType).value.firstOrNull { it.id == id }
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
        // The last argument is true when this tap clears an existing rating.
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
                val success = getSessionGateway().submitMessageFeedback(
                    linkType = linkType,
                    cid = cid,
                    messageId = message.messageId ?: return@launch,
                    rating = rating,
                )
                // The local store changes only after the server reports success.
                if (success) {
                    MessageStore.setUserFeedback(cid, message.id, rating)
                }
                onSaved(success, rating, context)
            } catch (throwable: Throwable) {
                DplLogger.e("AccioWork-AIChatStream", "saveFeedback exception\n${throwable.stackTraceToString()}")
                // On an exception the callback always gets success false and a null rating.
                onSaved(false, null, context)
            }
        }
    }

    /**
     * remove returns true only the first time a cid is present, so each entry is consumed by its
     * first check.
     */
    fun isSeenConversation(cid: String): Boolean = recentClientIds.remove(cid)

    /** Builds the render-complete payload for a finished reply round, at most once per request. */
    fun createRoundPayload(roundId: String, visibleItem: ChatItem): RenderCompleteData? {
        if (visibleItem.cardSource != "reply" && visibleItem !is ReasoningItem) return null
        if (dismissedRoundIds.contains(roundId)) return null
        // Nothing is built for the active round while busy; the payload waits until the round is
        // no longer busy.
        if (isBusy.value == true && roundId == activeConversationId) return null
        val entry = agentCache[roundId] ?: return null
        if (!entry.isFinished) return null
        val cid = conversationId.takeIf { it.isNotBlank() } ?: return null
        // This falls back to the local id when the server message id is null.
        val messageId = entry.message.messageId ?: entry.message.id
        if (messageId.isBlank()) return null

        // Stable key for the given message
        val requestId = entry.requestId?.takeIf { it.isNotBlank() }
        // For requestId "r1" the key is "request:r1"; with no request id, cid "c9" and message
        // "m3" give "fallback:c9:m3".
        val dedupeKey = if (requestId != null) "request:$requestId" else "fallback:$cid:$messageId"
        // add returns false for a key already present, so each key yields at most one payload.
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
}
