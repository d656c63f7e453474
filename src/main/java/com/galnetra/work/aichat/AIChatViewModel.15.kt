package com.galnetra.work.aichat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galnetra.android.app.R
import com.galnetra.work.aichat.model.ChatHistoryPageState
import com.galnetra.work.aichat.model.StreamingRoundUpdate
import com.galnetra.work.aichat.route.AIChatRoute
import com.galnetra.work.aichat.share.ChatShareCoordinator
import com.galnetra.work.connectors.DraftStore
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.PendingFirstTurnCoordinator
import com.galnetra.work.sdk.aichat.model.Attachment
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.store.ConversationRepository
import com.galnetra.work.sdk.aichat.store.PermissionRequestStore
import com.galnetra.work.sdk.aichat.store.SessionStatusStore
import com.galnetra.work.sdk.auth.ConnectorSelection
import com.galnetra.work.session.AccioWorkServices
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import unnamed.AgentCache
import unnamed.BoundedKeyedCache
import unnamed.ChatLinkAction
import unnamed.ChatRoundBuilder
import unnamed.ChatRoundState
import unnamed.ChatUiEvent
import unnamed.CreateConversationInput
import unnamed.DplLogger
import unnamed.MessageStore
import unnamed.PermissionCardState
import unnamed.RequestTracker
import unnamed.TitleFormatter
import unnamed.UiEventChannel

class AIChatViewModel : ViewModel() {
    companion object {
        private const val CHAT_FLOW_LOG_TAG = "AccioWork-ChatFlow"
    }

    private var historyCursor: String? = null
    private var historyLoading: Boolean = false
    private var streamJob: Job? = null
    private var historyHasMore: Boolean = false

    // 已交给配对流程的临时会话 id；与当前会话相同时暂不允许发送
    private var pendingTempCid: String? = null
    private var lastContent: String? = null
    private var pendingAgentId: String? = null
    private var draftText: String? = null
    private var connectorSelection: ConnectorSelection? = null
    private var awaitingReply: Boolean = false

    // 发送前从 DraftStore 读取的联动提示
    private var connectorHint: String? = null

    // 为 true 时下一次发送跳过联动提示读取，并复位
    private var hasToken: Boolean = false

    // 为 true 时非 CID- 会话的发送被拦下，改为展示绑定提示
    private var bindingRequired: Boolean = false

    // 设备绑定检查：未绑定时记住发送动作，返回 false 表示本次不发送
    private var mainThreadRunner: ((() -> Unit) -> Boolean)? = null
    private var lastSyncTime: Long = 0L
    private var sendJob: Job? = null
    private var loadJob: Job? = null
    private var currentRoute: AIChatRoute? = null
    private var pendingFirstTurn: PendingFirstTurnCoordinator.Submission? = null
    private var lastUpdateTime: Long = 0L
    private val bindingPromptVisible = MutableLiveData<Boolean>()
    private val sendMutex = Mutex()
    val connectorSelections: LiveData<ConnectorSelection> = sharedConnectorSelection
    val streamingUpdates = MutableLiveData<StreamingRoundUpdate>()
    private val requestTracker = RequestTracker()
    private var agentCache: Map<String, AgentCache.Entry> = emptyMap()
    private val messageBuffer = ChatRoundBuilder()
    private val attachmentState = PermissionCardState()
    private val historyPageState: MutableLiveData<ChatHistoryPageState>
    private val errorMessage: MutableLiveData<String>
    private val connectorCardVisibility: MutableLiveData<Boolean>
    val connectorCardVisible: LiveData<Boolean>
    private val revisionLive: MutableLiveData<Long>
    val revision: LiveData<Long>
    private val draftClientMsgId: MutableLiveData<String>
    val roundState: LiveData<ChatRoundState>
    private val permissionRequestList: MutableLiveData<List<PermissionRequestStore.PermissionRequest>>
    val permissionRequests: LiveData<List<PermissionRequestStore.PermissionRequest>>
    private val linkActionLive: MutableLiveData<ChatLinkAction>
    val linkAction: LiveData<ChatLinkAction>
    val isBusy: LiveData<Boolean>
    private val cacheRecorder: BoundedKeyedCache
    private val titleMediator: MediatorLiveData<String>
    private var conversationId: String
    val conversationIdFlow: MutableStateFlow<String>
    private var agentId: String
    private var linkType: RcLinkType
    private val scope: CoroutineScope
    private val lazyHolder: Lazy<*>
    private val hintBannerVisibility: MutableLiveData<Boolean>
    val title: LiveData<String>
    private val uiEvents: UiEventChannel<ChatUiEvent>
    private val shareCoordinator: ChatShareCoordinator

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
        if (currentRoute != null && !currentRoute.matchesCurrentRoute()) {
            errorMessage.value =
                AccioWorkRuntime.getLocalizedString(R.string.work_cloud_agent_unavailable)
            return false
        }

        // While a VPS first-turn submission for this conversation is still live, the send is
        // refused and the loading text is shown.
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
        // A false result means the action was stored for after binding. This check runs before the
        // bindingRequired prompt.
        if (bindingCheck != null && !bindingCheck(continuation)) return false
        // "CID-" conversations skip the binding prompt.
        if (!conversationId.startsWith("CID-") && bindingRequired) {
            bindingPromptVisible.value = true
            return false
        }
        // toList gives this send its own copy of ali1688ConnectIds, so later changes to the stored
        // selection do not alter what is sent.
        val sendConnectorSelection = connectorSelection?.let { selection ->
            selection.copy(
                ali1688ConnectIds = selection.ali1688ConnectIds?.toList(),
            )
        }

        // 非 CID- 会话：每次发送前刷新联动提示，hasToken 为 true 时本次跳过。
        if (!conversationId.startsWith("CID-")) {
            // hasToken skips the refresh for exactly one send and is cleared at once. The
            // following send reads the hint again.
            if (hasToken) {
                hasToken = false
            } else {
                val draftKey = DraftStore.draftKeyFor(linkType)
                val appCtx = draftKey?.let { AccioWorkRuntime.appContext }
                connectorHint = if (draftKey != null && appCtx != null) {
                    DraftStore(appCtx).exportHandoff(draftKey)
                } else {
                    null
                }
            }
        }

        // Pending 首轮已就绪且无失败时，走首轮发送路径。
        val firstTurnState = pendingFirstTurn?.stateFlow?.value
        // Only a terminal first turn with no failure goes this way. It returns before the PC
        // pending cleanup, the offline check and the hint-card dismissal below.
        if (firstTurnState != null && firstTurnState.isTerminal && firstTurnState.failure == null) {
            return sendFirstTurn(
                content = content,
                attachments = attachments,
                skills = skills,
                referencedPluginIds = referencedPluginIds,
            )
        }

        // PC 链路的 pending 会话：仍在等待桌面端配对时拒绝，否则清掉旧的临时会话。
        if (linkType == RcLinkType.PC && conversationId.startsWith("pending-")) {
            // A match means this temp id was handed to the pairing flow. Sending is refused until
            // the desktop side finishes.
            if (pendingTempCid == conversationId) {
                errorMessage.value =
                    AccioWorkRuntime.getLocalizedString(R.string.work_pairing_waiting_desktop)
                return false
            }
            // A leftover temp conversation that no pairing owns is discarded, and the id flow is
            // emptied so the send below starts a new conversation.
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
        // A brand-new conversation also needs checkSendBinding to pass. An existing conversation
        // skips this check.
        if (conversationId.isEmpty() && !checkSendBinding()) {
            reportUploadStage(
                content = content,
                stage = "conversation_option_binding_unresolved",
            )
            return false
        }

        // A non-null referencedPluginIds wins, even an empty list. Only null falls back to the
        // resolved connector options.
        val pluginIdsForSend = referencedPluginIds ?: resolveConnectorOptions()
        val model = resolveSelectedModel()
        // 已有会话 id：直接续聊。
        if (conversationId.isNotEmpty()) {
            sendToConversation(content, attachments, skills, pluginIdsForSend, selectedModel = model)
            return true
        }
        // The send aborts only when all four hold: no agentId, the PC link, no field completion,
        // and no pending agent. VPS and field-completion sends go on without an agentId.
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

        // VPS sends return here and never use the temp-id path below.
        if (linkType == RcLinkType.VPS) {
            sendToVpsAgent(content, attachments, skills, pluginIdsForSend, model, connectorSelection = sendConnectorSelection)
            return true
        }

        // 新会话：先用临时 id 落本地消息，再异步建会话并发送。
        val tempCid = "pending-" + UUID.randomUUID()
        setDraftText(tempCid)
        beginVisibleHistoryRequest(tempCid)

        titleMediator.value = TitleFormatter.fromContent(content)
        val clientMsgId = UUID.randomUUID().toString()
        draftClientMsgId.value = clientMsgId
        // The user message goes into local storage before any network call, so it shows at once.
        // createTime stays null until a server value exists.
        ConversationRepository.appendUserMessage(
            conversationId = tempCid,
            text = content,
            clientMsgId = clientMsgId,
            attachments = attachments,
            createTime = null,
            agentId = agentId.takeUnless(String::isBlank),
        )
        MessageStore.setStreamingIfChanged(tempCid, true)
        startFinalDataObservation()

        scope.launch {
            // If the environment never becomes ready, the temp messages are dropped.
            // conversationId is reset only if it still points at this temp id.
            if (!awaitCanSend()) {
                reportUploadStage(
                    content = content,
                    stage = "environment_not_ready",
                )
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
                    // Any cached state for this agent is removed before the plugin ids for this
                    // send are saved.
                    sessionGateway.removeAgent(linkType, directAgentId)
                    sessionGateway.savePluginIds(linkType, directAgentId, pluginIdsForSend)
                }
                val pcResult = sendMessageSuspend(tempCid, clientMsgId, content) {
                    sessionGateway.sendMessage(
                        linkType = linkType,
                        conversationId = tempCid,
                        clientMsgId = clientMsgId,
                        content = content,
                        attachments = attachments,
                        skills = skills,
                        referencedPluginIds = pluginIdsForSend,
                        selectedModel = model,
                        connectorSelection = sendConnectorSelection,
                    )
                }
                if (pcResult.isFailure) {
                    return@launch
                }
                // true means the field-level send went out. false falls through to the
                // resolve-and-create path below. A failed Result ends here without that fallback.
                if (pcResult.getOrThrow()) {
                    return@launch
                }
                DplLogger.logError(
                    "AccioWork-AIChatStream",
                    "sendMessage: deferred-field send failed, fallback to legacy path",
                )
            }

            val resolveAgent = sessionGateway.resolveAgent(linkType, agentId, readCurrentClientId())
            val resolved = resolveAgent.getOrNull()
            if (conversationId != tempCid || pendingTempCid == tempCid) {
                return@launch
            }
            val resolveAgentId = resolved?.resolvedAgentId
            // A blank id counts the same as a failed resolution. Temp messages are dropped and
            // conversationId is emptied so the user can retry.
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
            setClientMsgId(resolveAgentId)
            lastClientMsgId.value = resolveAgentId
            sessionGateway.removeAgent(linkType, resolveAgentId)
            sessionGateway.savePluginIds(linkType, resolveAgentId, pluginIdsForSend)
            resolved.resolvedAgent?.let { resolvedAgent ->
                updateAgent(resolvedAgent)
                agentState.value = resolvedAgent
            }

            // A blank key becomes null, and setArtifactPath and workspacePath then also get null.
            val localConversationId = resolveConversationKey()
                .takeUnless { it.isBlank() }
            val createInput = CreateConversationInput(
                linkType = linkType,
                agentId = resolveAgentId,
                title = "New conversation",
                builtInModelId = model.readId(),
                builtInModel = model.name,
                localConversationId = localConversationId,
                redirectFromConversationId = currentSendPendingCid(),
            )
            val createConversationResult = sessionGateway.createConversation(
                input = createInput,
            )
            if (conversationId != tempCid || pendingTempCid == tempCid) {
                return@launch
            }
            val created = createConversationResult.getOrNull()
            val assistantMessage = created?.metadata
            val createdConversationIdInput = created?.conversationId
            // A missing or empty id counts as failure even if the Result succeeded. The error text
            // comes from the exception when there is one.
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
            // The streaming flag is set on the real id before the move, keeping the indicator on
            // through the id change.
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
                // This second send uses the migrated plugin ids, not pluginIdsForSend, and passes
                // the resolved agent and the local workspace path.
                sessionGateway.sendMessage(
                    linkType = linkType,
                    conversationId = createdConversationIdInput,
                    clientMsgId = clientMsgId,
                    content = content,
                    attachments = attachments,
                    skills = skills,
                    referencedPluginIds = migratedContentDraft,
                    selectedModel = model,
                    connectorSelection = sendConnectorSelection,
                    agentId = resolveAgentId,
                    workspacePath = localConversationId,
                )
            }
            // On a successful Result, false still marks the message failed. The PC device sync
            // runs after either outcome but is skipped when the Result itself failed.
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
        // This returns true once the send is queued locally, not once it is delivered. Later
        // failures show up only through errorMessage, cleared messages or markSendFailed.
        return true
    }
}
