package com.galnetra.work.aichat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galnetra.android.app.R
import com.galnetra.work.aichat.track.FifoBoundedSet
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.PendingFirstTurnCoordinator
import com.galnetra.work.sdk.aichat.model.Attachment
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.store.ConversationRepository
import com.galnetra.work.sdk.aichat.store.SessionStatusStore
import com.galnetra.work.sdk.auth.ConnectorSelection
import com.galnetra.work.session.AccioWorkServices
import com.galnetra.work.session.AccioWorkSessionGateway
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import unnamed.AgentVO
import unnamed.BoundedKeyedCache
import unnamed.CacheRecorder
import unnamed.DplLogger
import unnamed.MessageStore
import unnamed.ModelVO
import unnamed.RenderCompleteData
import unnamed.SendChatInput
import unnamed.SkillCatalog

class AIChatViewModel : ViewModel() {

    companion object

    private var pendingRequestCount: Int = 0

    private var selectedConversationId: String? = null

    private var isRestoring: Boolean = false

    // Compared by an in-flight send to detect that the conversation changed meanwhile.
    private var contextRevision: Long = 0L

    private var streamJob: Job? = null

    private var cachedTitle: String? = null

    private var isActive: Boolean = false

    private var mainThreadRunner: ((() -> Unit) -> Boolean)? = null

    private var lastUpdateTime = 0L

    private var loadJob: Job? = null

    private var pollJob: Job? = null

    private var connectorSelectionSet: Boolean = false

    private var pendingFirstTurn: PendingFirstTurnCoordinator.PendingTurn? = null

    private var historyLoaded: Boolean = false

    private var clearUiRevision: Long = 0L

    private val stateMutex = Mutex()

    private var skillsById: Map<String, SkillCatalog.Skill> = emptyMap()

    private val _isLoading: MutableLiveData<Boolean>

    val isLoading: LiveData<Boolean>

    private val _isEmpty: MutableLiveData<Boolean>

    private val _isSending: MutableLiveData<Boolean>

    val isSending: LiveData<Boolean>

    private val _errorMessage: MutableLiveData<String>

    val errorMessage: LiveData<String>

    val isConnected: LiveData<Boolean>

    val timestamp: LiveData<Long>

    private val _uploadStage: MutableLiveData<String>

    val uploadStage: LiveData<String>

    val cacheRecorder: CacheRecorder

    private val _isRefreshing: MutableLiveData<Boolean>

    val agents: LiveData<List<AgentVO>>

    private var currentAgentId: String

    private var agentId: String

    private var linkType: RcLinkType

    val seenIds: FifoBoundedSet<String>

    val viewState: LiveData<ViewState>

    val scope: CoroutineScope

    private val lazyDependency: Lazy<*>

    val titleLive: LiveData<String>

    val eventChannel: BoundedKeyedCache<RenderCompleteData>

    fun getRetryAction(): ((() -> Unit) -> Boolean)? = mainThreadRunner

    fun getSessionGateway(): AccioWorkSessionGateway = AccioWorkServices.getSessionGateway()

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
        // Snapshot the conversation, link and revision before any suspension, so the checks below
        // can tell that the user switched context while this send was waiting.
        val sendingCid = conversationId
        val sendingLink = linkType
        val revision = contextRevision
        // A fresh client id ties the locally appended user message to this send; later error
        // handling and the agent-id patch find the message by it.
        val clientId = UUID.randomUUID().toString()
        _uploadStage.value = clientId
        // Called before the local user message is appended, so it cannot remove the message this
        // send creates.
        forgetConversation(sendingCid)

        ConversationRepository.appendUserMessage(
            sendingCid,
            content,
            clientId,
            attachments,
            refCards,
            agentId.takeIf { !it.isBlank() }
        )

        // The streaming flag is raised synchronously, before the coroutine starts, so the UI shows
        // the send as in progress at once.
        MessageStore.setStreaming(sendingCid, true)
        DplLogger.logInfo("AccioWork-ChatFlow",
            "[CHAT_FLOW][ViewModel] send_start cid=$conversationId linkType=$linkType clientId=$clientId " +
            "contentLen=${content.length} attachments=${attachments.size}")

        scope.launch {
            try {
                val currentUid = AccioWorkServices.getAccountSession().awaitCurrentAccount().getOrThrow()
                // A failed option binding throws through getOrThrow and reaches the generic catch,
                // which reports it as a stream error.
                if (currentAgentId.isBlank() || !isReplaying()) {
                    fetchOptionBinding(sendingCid)?.await()?.getOrThrow()
                }
                // The account, revision, conversation and link must all still match the snapshot.
                // Any mismatch aborts through the CancellationException path rather than sending
                // into the wrong context.
                if (!AccioWorkServices.getAccountSession().isCurrentAccount(currentUid) ||
                    revision != contextRevision ||
                    sendingCid != conversationId ||
                    sendingLink != linkType
                ) {
                    throw CancellationException("Conversation changed before sending")
                }

                fun handleStreamError() {
                    handleStreamErrorOrNull(sendingCid, clientId, revision)
                }

                if (!isSendAllowed()) {
                    handleStreamError()
                    return@launch
                }

                if (!awaitCanSend()) {
                    handleStreamError()
                    return@launch
                }

                // Repeated because isSendAllowed and awaitCanSend may have suspended, and the
                // context can change during that wait.
                if (!AccioWorkServices.getAccountSession().isCurrentAccount(currentUid) ||
                    revision != contextRevision ||
                    sendingCid != conversationId ||
                    sendingLink != linkType
                ) {
                    throw CancellationException("Conversation changed before sending")
                }

                // A whitespace-only agent id counts as missing; the send stops with a localized
                // error and is never handed to the gateway.
                val agentIdForSend = currentAgentId.trim()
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

                // The user message was appended with a null agent id when agentId was blank. It is
                // patched to the id actually used, so the stored message and the request agree.
                val msg = MessageStore.getMessages(sendingCid).firstOrNull { it.clientId == clientId }
                msg?.takeIf { it.agentId != agentIdForSend }?.let {
                    val withAgentId = it.copy(agentId = agentIdForSend)
                    MessageStore.upsertMessage(sendingCid, withAgentId)
                    ConversationRepository.onMessageAppended(sendingCid, withAgentId)
                }

                val ok = chatGateway.sendChat(
                    SendChatInput(
                        linkType = linkType,
                        agentId = agentIdForSend,
                        content = content,
                        conversationId = sendingCid,
                        attachments = attachments,
                        skills = skills,
                        modelMode = selectedModel.readId(),
                        referencedPluginIds = referencedPluginIds,
                        clientId = clientId,
                        cacheKey = resolveCacheKey().takeIf { !it.isBlank() },
                        refCards = refCards,
                        modelName = selectedModel.readModelName(),
                        modelNameKey = selectedModel.readModelNameKey(),
                        sendChatTitle = cachedTitle,
                        selectedConnectorSelection = selectedConnectorSelection,
                        continuationFromConversationId = selectedConversationId
                    )
                )

                DplLogger.logInfo("AccioWork-ChatFlow",
                    "[CHAT_FLOW][ViewModel] send_result cid=$conversationId linkType=$linkType " +
                    "clientId=$clientId sent=$ok agentId=$agentIdForSend")
                if (ok) {
                    // The continuation id is cleared only after a successful send, so it is
                    // attached to one request. A failed send keeps it for the next attempt.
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
                // Cleans up the pending message, then rethrows so coroutine cancellation still
                // propagates to the scope.
                handleStreamErrorOrNull(sendingCid, clientId, revision)
                throw e
            } catch (e: Exception) {
                // Any other failure, including account or binding errors, is turned into a stream
                // error for this client id.
                onStreamError(sendingCid, clientId, revision, e)
            }
        }
    }

    fun publishClearUi() {
        scope.launch {
            getPlaybackController().reset()
            // Prefix increment publishes a new, strictly increasing value on every clear, after
            // the playback reset has run.
            timestampState.value = ++clearUiRevision
        }
    }

}
