package com.galnetra.work.aichat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galnetra.android.app.R
import com.galnetra.work.aichat.model.ChatHistoryPageState
import com.galnetra.work.aichat.model.HistoryRoundsUpdate
import com.galnetra.work.aichat.model.PreviousPageRoundsUpdate
import com.galnetra.work.aichat.model.StreamingRoundUpdate
import com.galnetra.work.aichat.route.AIChatRoute
import com.galnetra.work.aichat.share.ChatShareCoordinator
import com.galnetra.work.aichat.track.FifoBoundedSet
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.store.PermissionRequestStore
import com.galnetra.work.sdk.auth.ConnectorSelection
import com.galnetra.work.session.AccioWorkSessionGateway
import com.alibaba.fastjson.JSON
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import unnamed.AccountSession
import unnamed.AnalyticsReporter
import unnamed.AppSpaceManager
import unnamed.AttachmentState
import unnamed.BoundedKeyedCache
import unnamed.CacheRecorder
import unnamed.ChatLinkAction
import unnamed.ChatRoundBuilder
import unnamed.ConversationOptionsCache
import unnamed.DplLogger
import unnamed.EmissionGate
import unnamed.RenderCompleteData
import unnamed.RequestTracker
import unnamed.RoundsState

class AIChatViewModel : ViewModel() {

    companion object {
        private const val TAG = "AccioWork-AIChatStream"
    }

    /** 请求发起时快照，响应时校验（不匹配 → 丢弃） */
    private var contextRevision: Long = 0

    /** 进行中的会话详情请求 */
    private var pendingRequest: Deferred<Result<Unit>>? = null
    private var pendingConversationId: String? = null
    private var pendingTempCid: String? = null

    var cachedTitle: String? = null

    private var isLocalConnectorPresetEnabled = false

    var mainThreadRunner: ((() -> Unit) -> Boolean)? = null

    /** 关联连接器选择版本 */
    private var connectorRevision = 0L

    /** 关联连接器读取版本，每次发起会话详情请求 +1 */
    private var connectorReadRevision = 0L

    private var loadJob: Job? = null

    private val stateMutex = Mutex()

    /** Observable connector selection. */
    val connectorSelection: LiveData<ConnectorSelection> = connectorSelectionData

    private val historyUpdates = MutableLiveData<HistoryRoundsUpdate>()

    val historyRounds: LiveData<HistoryRoundsUpdate> = historyUpdates

    /** Live updates for streaming rounds. */
    val streamingUpdates = MutableLiveData<StreamingRoundUpdate>()

    val requestTracker = RequestTracker()

    private val messageBuffer = ChatRoundBuilder()

    val emissionDecider = EmissionGate()

    private val attachmentState = AttachmentState()

    private val previousPageUpdates =
        MutableLiveData<PreviousPageRoundsUpdate>()

    private val _isLoadingMore = MutableLiveData<Boolean>()
    val isLoadingMore: LiveData<Boolean> = _isLoadingMore

    val historyPageState = MutableLiveData<ChatHistoryPageState>()

    private val _isChatReady = MutableLiveData<Boolean>()
    val isChatReady: LiveData<Boolean> = _isChatReady

    val lastSyncTime: LiveData<Long> = MutableLiveData<Long>()

    private val _renderComplete = MutableLiveData<RenderCompleteData>()
    val renderComplete: LiveData<RenderCompleteData> = _renderComplete

    val permissionRequests = MutableLiveData<List<PermissionRequestStore.PermissionRequest>>()

    val linkAction = MutableLiveData<ChatLinkAction>()

    private val keyedCache = BoundedKeyedCache()

    private var conversationId: String = ""

    /** 路由传入的 Agent ID */
    private var routeAgentId: String = ""

    private var linkType: RcLinkType = RcLinkType.VPS

    private val trackedMessageIds = FifoBoundedSet<String>()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val sessionGatewayLazy: Lazy<AccioWorkSessionGateway> = lazy { AccioWorkSessionGateway() }

    private val artifactFileRepositoryLazy: Lazy<ArtifactFileRepository> = lazy { ArtifactFileRepository() }

    private val roundsRecorder = CacheRecorder<RoundsState>()

    private val shareCoordinator = ChatShareCoordinator()

    /**
     * 刷新当前对话元数据（agentId / sessionModel / connectorSelection 等）。
     *
     * 已有进行中的请求时直接复用；响应到达时校验 cid、linkType 和 contextRevision，
     * 不匹配则丢弃。connectorSelection 仅在连接器版本未变化时才会应用。
     */
    fun refreshConversationDetail(cid: String): Deferred<Result<Unit>>? {
        // A blank cid starts no request and returns null.
        if (cid.isBlank()) return null

        // Only an active request is reused, whatever cid it was started for. Once it has completed
        // or been cancelled, a new request is started.
        pendingRequest?.let { if (it.isActive) return it }

        val requestLinkType = linkType
        // These values are captured when the request starts. When the response arrives they are
        // compared with the live fields, and the result is dropped if the conversation changed in
        // between.
        val contextRevision = this.contextRevision
        val selectionRevision = connectorRevision
        // Each request bumps the read revision, so any later request stops an earlier response
        // from applying its connector selection.
        val selectionReadRevision = ++connectorReadRevision
        DplLogger.i(
            TAG,
            "[CONVERSATION_CONTEXT] resolve_start cid=$cid linkType=$linkType routeHasAgentId=${!routeAgentId.isBlank()}"
        )
        AnalyticsReporter.trackConversationResolve(linkType, cid, "start")

        // The coroutine starts lazily so pendingRequest is assigned before any of its body runs.
        val request = scope.async(start = CoroutineStart.LAZY) {
            try {
                val result = getSessionGateway().fetchConversationDetail(requestLinkType, cid)
                    .onSuccess { response ->
                        if (cid != conversationId || requestLinkType != linkType ||
                            contextRevision != this@AIChatViewModel.contextRevision
                        ) {
                            // This escapes onSuccess and is rethrown by the catch below. A stale
                            // response therefore cancels the deferred instead of reporting an
                            // error.
                            throw CancellationException("Conversation changed during detail loading")
                        }
                        // The result is serialized and parsed again to get a JSON object. A null
                        // result or a parse failure leaves detail null, so resolvedAgentId is
                        // empty.
                        val detailJson = response.data?.result?.let { JSON.toJSONString(it) }
                        val detail = detailJson?.let { runCatching { JSON.parseObject(it) }.getOrNull() }
                        val resolvedAgentId = detail?.getString("agentId").orEmpty().trim()
                        // An empty agentId throws an IllegalStateException here. It is handled by
                        // the generic catch below, not by onFailure.
                        check(resolvedAgentId.isNotEmpty()) {
                            AccioWorkRuntime.getString(R.string.work_missing_agent_id_error)
                        }
                        agentId = resolvedAgentId
                        agentIdFlow.value = resolvedAgentId
                        getSessionGateway().updateAgentId(linkType, resolvedAgentId)
                        finishStreaming()

                        val sessionModel = detail?.getString("sessionModel")
                        if (!sessionModel.isNullOrBlank()) {
                            onModelSelected(sessionModel, detail?.getString("sessionModelDisplayName"))
                        }
                        setArtifactPath(detail?.getString("path"))

                        // 连接器选择仅在请求期间未被改动时才应用
                        if (cid == conversationId && !isLoadingHistory &&
                            selectionRevision == connectorRevision && selectionReadRevision == connectorReadRevision
                        ) {
                            // If there is no "connectorSelection" object, "metadata" is read
                            // instead. If neither exists, the selection is cleared to null.
                            val selectionJson = detail?.getJSONObject("connectorSelection")
                                ?: detail?.getJSONObject("metadata")
                            selectedConnector = selectionJson?.let { ConnectorSelection.fromJson(it) }
                            skipPrecheck = true
                            applySelectedConnector(selectedConnector)
                            connectorSelectionData.value = selectedConnector
                        }
                        selectOption(
                            detail?.getString("conversationOptionId"),
                            detail?.getString("conversationOptionDisplayName")
                        )
                        initPluginState()
                        AnalyticsReporter.trackConversationResolve(linkType, cid, "success")
                        DplLogger.i(
                            TAG,
                            "[CONVERSATION_CONTEXT] resolve_success cid=$cid linkType=$linkType agentId=$agentId"
                        )
                        // Preloading runs in its own coroutine, so the returned deferred completes
                        // without waiting for it.
                        scope.launch {
                            preloadConversationOptions(requestLinkType, resolvedAgentId)
                        }
                    }
                    .onFailure { e ->
                        if (contextRevision == this@AIChatViewModel.contextRevision && cid == conversationId &&
                            requestLinkType == linkType
                        ) {
                            AnalyticsReporter.trackConversationResolveFailure(
                                linkType, cid, "fail", "conversation_detail_failed"
                            )
                            DplLogger.e(
                                TAG,
                                "[CONVERSATION_CONTEXT] resolve_failed cid=$cid linkType=$linkType\n${e.stackTraceToString()}"
                            )
                            // Once an agentId is known, the error is shown only for a pending
                            // non-blank conversation that is not replaying. With no agentId it is
                            // always shown.
                            if (!agentId.isBlank()) {
                                val pendingCid = pendingConversationId
                                if (pendingCid != null && !pendingCid.isBlank() && !isReplaying) {
                                    errorMessage.value = AccioWorkRuntime.errorMessageOf(e)
                                }
                            } else {
                                errorMessage.value = AccioWorkRuntime.errorMessageOf(e)
                            }
                        }
                    }
                // The response body is discarded, so callers only see success or failure.
                result.map { }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AnalyticsReporter.trackConversationResolveFailure(
                    linkType, cid, "fail", "conversation_context_unavailable"
                )
                DplLogger.e(
                    TAG,
                    "[CONVERSATION_CONTEXT] resolve_failed cid=$cid linkType=$linkType\n${e.stackTraceToString()}"
                )
                // The error message is only set when no agentId has been resolved.
                if (agentId.isBlank()) {
                    errorMessage.postValue(readCurrentId())
                }
                Result.failure<Unit>(e)
            }
        }
        pendingRequest = request
        request.start()
        return request
    }

    /** 判断路由指向的 VPS 会话是否与当前已连接的会话一致，可直接复用。 */
    fun canReuseVpsSession(route: AIChatRoute): Boolean {
        val state = AppSpaceManager.state.value
        // A missing or blank route deviceId never allows reuse.
        val deviceId = route.deviceId?.takeIf { !it.isBlank() } ?: return false
        if (route.linkType == RcLinkType.VPS) {
            val instanceId = route.instanceId
            // Reuse needs the route's device to match both the account's current device and the
            // connected app space. The gateway must also be on VPS.
            if (!instanceId.isNullOrBlank() && AccountSession.getInstance().currentDeviceId == deviceId &&
                state.deviceId == deviceId && getSessionGateway().linkTypeFlow.value == RcLinkType.VPS
            ) {
                // A route with no connectionVersion is never reused. The connection must also be
                // the same version and endpoint, and be connected with no switch or error in
                // progress.
                val version = route.connectionVersion
                if (version != null && state.connectionVersion == version &&
                    state.endpoint.stableKey == route.endpointKey &&
                    state.isConnected && !state.isSwitching && !state.hasError
                ) {
                    return true
                }
            }
        }
        return false
    }

    /** 从缓存获取路由 Agent 的会话选项并选中。 */
    fun loadConversationOptions() {
        // Options are only resolved while a conversation is pending.
        if (pendingConversationId.isNullOrBlank()) return

        val targetAgentId = routeAgentId.takeIf { !it.isBlank() } ?: return

        val catalog = ConversationOptionsCache.instance.getOptionsForTarget(
            targetAgentId,
            linkType,
            getSessionGateway().getPcId(linkType)
        )

        // If the cache has no entry, nothing is selected and the current option is kept.
        if (catalog != null) {
            resolveSelectedOption(catalog.options)
        }
    }
}
