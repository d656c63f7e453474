package com.galnetra.work.aichat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.typewriter.ChatPlaybackController
import com.galnetra.work.aichat.model.ChatHistoryPageState
import com.galnetra.work.aichat.model.HistoryRoundsUpdate
import com.galnetra.work.aichat.share.ChatShareCoordinator
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.PendingFirstTurnCoordinator
import com.galnetra.work.sdk.aichat.model.Attachment
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Role
import com.galnetra.work.sdk.aichat.model.Status
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.store.SessionStatusStore
import com.galnetra.work.sdk.auth.ConnectorSelection
import com.galnetra.work.session.AccioWorkServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import unnamed.ChatDisplayMapper
import unnamed.DplLogger
import unnamed.EventRelay
import unnamed.MessageStore
import unnamed.ModelVO
import unnamed.RenderCompleteData
import unnamed.RoundPlayback
import unnamed.SendChatInput
import unnamed.SourcingSelectionKey
import unnamed.SourcingSelectionStore
import unnamed.StreamCacheRecorder
import unnamed.WsFrameDispatcher

/**
 * AI chat business logic ViewModel.
 */
class AIChatViewModel : ViewModel() {
    var activeSessionId: String? = null
    private var clientId: String
    var isActive = false

    companion object {
        const val STREAM_LOG_TAG = "AccioWork-AIChatStream"
    }

    private val sourcingSelectionStore = SourcingSelectionStore()

    fun getStoredValue(key: SourcingSelectionKey): String? =
        sourcingSelectionStore.get(key)

    private var lastSyncTime: Long = 0L
    private var lastLoadTime: Long = 0L

    private var messagesSource: LiveData<List<ChatMessage>>? = null

    // Sent with the next chat request
    private var senderAgentName: String? = null

    // Cleared once a chat request has been accepted
    var attributionSourceId: String? = null

    // Send that is still waiting for the server to complete the conversation fields
    private var pendingConversationId: String? = null
    private var pendingTempCid: String? = null
    private var pendingClientId: String? = null
    private var fieldCompletionTimeoutJob: Job? = null

    var lastRequestId: String? = null
        private set

    // Message list of the current conversation, used by the render-complete consistency check
    private var cachedMessages: List<ChatMessage>

    private var collectJob: Job? = null
    private var syncJob: Job? = null
    private var pendingFirstTurn: PendingFirstTurnCoordinator.PendingTurn? = null
    private var vpsCompensationObserved = false

    val isLoading: LiveData<Boolean>
    val canSend: LiveData<Boolean>
    val error: MutableLiveData<String>

    private val cacheRecorder: StreamCacheRecorder

    private val stateMutex = Mutex()

    fun isPlaying(): Boolean = playbackController.hasActivePlayback()

    // ==================== State output ====================
    val selectedModel: MutableLiveData<ModelVO>
    val connectorSelection: LiveData<ConnectorSelection> = _connectorSelection
    val historyRounds: LiveData<HistoryRoundsUpdate> = _historyRounds
    val historyPageState: LiveData<ChatHistoryPageState>
    private val titleMediator: MediatorLiveData<String>
    val title: LiveData<String>
    val displayTitle: LiveData<String>

    private var linkType: RcLinkType
    private var agentId: String

    // ==================== Playback Process ====================
    private val playbackController = ChatPlaybackController()
    private val lazyHelper: Lazy<*>
    private val scope: CoroutineScope
    private val renderCompleteEvents: EventRelay<RenderCompleteData>
    private val shareCoordinator: ChatShareCoordinator

    var agentCache: Map<String, RoundPlayback.Entry> = emptyMap()
        private set

    fun releasePendingFirstTurn() {
        // Does nothing when no first turn is pending.
        val pendingTurn = pendingFirstTurn ?: return
        AccioWorkServices.pendingFirstTurnCoordinator.release(pendingTurn.turnId)
    }

    fun observeSkills() {
        // Without an agent id, no skill options are observed.
        if (agentId.isEmpty()) {
            return
        }
        scope.launch {
            combine(
                sessionGateway.observeAgentSkills(linkType),
                sessionGateway.observeUserSkills(linkType),
                selectedSkillIdsFlow()
            ) { agentSkills, userSkills, selectedSkillIds ->
                buildSkillOptions(agentSkills, userSkills, selectedSkillIds)
            }.collect { skillOptions ->
                applySkillOptions(skillOptions)
            }
        }
    }

    fun observeVpsActiveCompensation() {
        // The flag makes repeat calls launch no second collector for this ViewModel.
        if (vpsCompensationObserved) {
            return
        }
        vpsCompensationObserved = true
        scope.launch {
            sessionGateway.vpsSandboxStatus.collect { status ->
                onVpsSandboxStatusChanged(status)
            }
        }
    }

    fun observeVpsSandboxStatus(): StateFlow<VpsSandboxStatus> = getSessionGateway().vpsSandboxStatus

    /**
     * Finishes the playback of the streaming round that [data] belongs to, if it is in the
     * current conversation and the conversation's messages are still the cached ones.
     */
    fun onRenderComplete(data: RenderCompleteData): Boolean {
        if (data.conversationId != getConversationId()) {
            return false
        }
        // Messages that changed since they were cached make this completion stale, so playback is
        // left running.
        if (cachedMessages != MessageStore.getMessages(getConversationId())) {
            return false
        }
        // Match by request id when the data carries one, otherwise by message id
        val key = agentCache.entries.firstOrNull { (_, entry) ->
            val messageId = entry.message.messageId ?: ChatDisplayMapper.fallbackMessageId(entry.message)
            // Only streaming rounds qualify. A request id on the data takes precedence over the
            // message id; entries without a message id are matched by their fallback id.
            entry.isStreaming && if (data.requestId != null) {
                entry.requestId == data.requestId
            } else {
                messageId == data.messageId
            }
        }?.key ?: return false
        return playbackController.complete(key)
    }

    private suspend fun sendChatWithDeferredFields(
        tempCid: String,
        clientId: String,
        content: String,
        attachments: List<Attachment>,
        skills: List<String>,
        referencedPluginIds: List<String>,
        selectedModel: ModelVO,
        selectedConnectorSelection: ConnectorSelection?
    ): Boolean {
        // A blank workspace path is sent as null.
        val effectiveWorkspacePath = resolveWorkspacePath().takeIf { !it.isBlank() }

        pendingTempCid = tempCid
        pendingClientId = clientId
        // Bound before sending and removed again on every failure path.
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
                    chatId = pendingConversationId,
                    modelAlias = selectedModel.name,
                    modelLogo = selectedModel.logo,
                    senderAgentName = senderAgentName,
                    connectors = selectedConnectorSelection,
                    attributionSourceId = attributionSourceId
                )
            )
        } catch (e: Throwable) {
            // The pending ids and the client bound above are undone before the exception
            // propagates, as in the rejected case below.
            pendingTempCid = null
            pendingClientId = null
            getSessionGateway().removeClient(clientId)
            throw e
        }
        if (sent) {
            // Kept after a rejected send, so a retry still carries it.
            attributionSourceId = null
        }
        if (!sent) {
            pendingTempCid = null
            pendingClientId = null
            getSessionGateway().removeClient(clientId)
            return false
        }

        // Give up waiting for field completion after 30s
        fieldCompletionTimeoutJob?.cancel()
        // Started only after the server accepted the send; a rejected or throwing send leaves no
        // timer behind.
        fieldCompletionTimeoutJob = scope.launch {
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

        // Begun only for an accepted send. The failure path ends it with false under the same
        // tempCid.
        SessionStatusStore.beginOptimisticSend(tempCid)

        // Logged as "none" so a blank agent id stays visible in the log line.
        val logAgentId =
            if (agentId.isBlank()) "none"
            else agentId
        DplLogger.logInfo(
            STREAM_LOG_TAG,
            "sendChatWithDeferredFields: sent tempCid=$tempCid clientId=$clientId agentId=$logAgentId agentType=${getRouteKey().orEmpty()} linkType=$linkType"
        )

        return true
    }

    private fun onFieldCompletionFailed(result: WsFrameDispatcher.FieldCompletionFailure) {
        // Does nothing once the send has completed or already failed, so a late timeout or a
        // repeated failure frame is harmless.
        val tempCid = pendingTempCid ?: return
        // Copied before the field is cleared below, so the client can still be removed.
        val pendingClientId = pendingClientId
        // A failure that names a different client than the pending send is ignored. A null id on
        // either side still matches, so the timeout and untagged failures always apply.
        if (pendingClientId != null && result.clientId != null && result.clientId != pendingClientId) {
            return
        }

        this.pendingTempCid = null
        this.pendingClientId = null

        fieldCompletionTimeoutJob?.cancel()
        fieldCompletionTimeoutJob = null

        // The failed send has no request id to keep.
        lastRequestId = null

        if (pendingClientId != null) {
            getSessionGateway().removeClient(pendingClientId)
        }

        MessageStore.setStreaming(tempCid, false)
        SessionStatusStore.endOptimisticSend(tempCid, false, "field-completion-failed")

        // Mark the last user message as failed
        val list = MessageStore.getMessages(tempCid)
        // Only the most recent user message is marked failed; if there is none, the list is left
        // unchanged.
        val lastUserMsg = list.lastOrNull { it.role == Role.USER }
        lastUserMsg?.let {
            val failedMsg = it.copy(status = Status.FAILED)
            MessageStore.upsertMessage(tempCid, failedMsg)
        }

        DplLogger.logDebug(STREAM_LOG_TAG, "onFieldCompletionFailed: errorCode=${result.errorCode} tempCid=$tempCid msg=${result.errorMessage.orEmpty()}")
        // A blank or missing server message falls back to the localized "create failed" text.
        val displayName = result.errorMessage?.takeIf { !it.isBlank() }
            ?: AccioWorkRuntime.getLocalizedString(R.string.work_conversation_create_failed_no_id)
        error.value = displayName
    }
}
