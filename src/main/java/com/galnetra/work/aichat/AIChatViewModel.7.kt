package com.galnetra.work.aichat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galnetra.android.app.R
import com.galnetra.work.aichat.model.ChatHistoryPageState
import com.galnetra.work.aichat.route.AIChatRoute
import com.galnetra.work.aichat.share.ChatShareCoordinator
import com.galnetra.work.home.WorkAttributionStore
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.PendingFirstTurnCoordinator
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.auth.ConnectorSelection
import com.galnetra.work.session.AccioWorkSessionGateway
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.fastjson.JSON
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import unnamed.AppLog
import unnamed.StoppedTurnsStore
import unnamed.TraceHelper

class AIChatViewModel : ViewModel() {
    var animationPending = false
    var emptyBacklogResponses = false
    var isPluginsInitialized = false
    var isActive = false
    var actionInterceptor: ((() -> Unit) -> Boolean)? = null
    var lastEventTimeMs = 0L
    var currentRoute: AIChatRoute? = null
    var pendingFirstTurn: PendingFirstTurnCoordinator.Submission? = null
    val targetedRefreshMutex = Mutex()
    val connectorSelection: LiveData<ConnectorSelection> = connectorSelectionData
    val stoppedTurnsStore: Lazy<StoppedTurnsStore> = lazy { createStoppedTurnsStore() }
    val historyPageState: MutableLiveData<ChatHistoryPageState>
    val errorMessageData: MutableLiveData<String>
    val emptyStateData: MutableLiveData<Boolean>
    var conversationId: String
    val conversationIdFlow: MutableStateFlow<String>
    var agentType: String
    var linkType: RcLinkType
    val scope: CoroutineScope
    val lazyHelperGateway: Lazy<AccioWorkSessionGateway>
    val agentState: MutableLiveData<AgentVO>
    val agentInfoLive: LiveData<AgentVO>
    val connectorsReady: MutableLiveData<Boolean>
    val errorMessage: LiveData<String>
    val shareCoordinator: ChatShareCoordinator

    companion object

    fun startRouteChat() {
        val route = currentRoute ?: return
        // A route chat starts only for a fresh VPS conversation. It is rejected if a first turn is
        // pending, a conversation id is set, or the route is in history mode.
        if (pendingFirstTurn != null || conversationId.isNotEmpty() || route.mode == AIChatRoute.Mode.HISTORY ||
            linkType != RcLinkType.VPS
        ) {
            TraceHelper.info("chat_route", "result=rejected reason=invalid_chat_state")
            return
        }

        // A blank value is rejected the same way as null, with one trace reason per missing field.
        val accountId = route.accountId?.takeUnless(String::isBlank) ?: run {
            TraceHelper.warn("chat_route", "result=rejected reason=account_missing")
            return
        }

        val spaceId = route.spaceId?.takeUnless(String::isBlank) ?: run {
            TraceHelper.warn("chat_route", "result=rejected reason=space_missing")
            return
        }

        if (route.agentId.isNullOrBlank()) {
            TraceHelper.warn("chat_route", "result=rejected reason=agent_type_missing")
            return
        }

        val installId = route.taskId?.takeUnless(String::isBlank) ?: run {
            TraceHelper.warn("chat_route", "result=rejected reason=install_missing")
            return
        }

        val query = route.query?.takeUnless(String::isBlank) ?: run {
            TraceHelper.warn("chat_route", "result=rejected reason=query_missing")
            return
        }

        // The route is checked against the current scope before any reservation is made.
        if (!matchesCurrentRoute(route)) {
            TraceHelper.info("chat_route", "result=rejected reason=scope_changed")
            return
        }

        val attributionStore = WorkAttributionStore(SourcingBase.getInstance().applicationContext)

        // The reservation is taken before anything is sent. If it is refused, the user sees the
        // open-failed message and no message is submitted.
        if (!attributionStore.reserve(installId, accountId, spaceId)) {
            errorMessageData.value = AccioWorkRuntime.getString(R.string.work_agent_install_agent_open_failed)
            return
        }

        var submitAccepted = false
        try {
            sendMessageInternal(
                query,
                emptyList(),
                emptyList(),
                emptyList(),
                resolveSelectedModel(),
                route,
            ) {
                // This flag is set only by the acceptance callback. The catch block reads it to
                // decide whether the reservation is still owned here.
                submitAccepted = true
            }
            // These lines are reached only when sendMessageInternal returns without throwing.
            emptyStateData.value = false
            connectorsReady.value = false
        } catch (error: Exception) {
            // A submit that never got accepted gives back the reserved attribution.
            if (!submitAccepted) {
                attributionStore.release(installId, accountId, spaceId)
            }
            // Cancellation is rethrown only after the reservation has been released. It must not
            // reach the generic failure message.
            if (error is CancellationException) {
                throw error
            }
            TraceHelper.warn(
                "chat_submit",
                "result=failed accepted=$submitAccepted errorType=${error.javaClass.simpleName}"
            )
            errorMessageData.value =
                AccioWorkRuntime.getString(R.string.work_cloud_agent_unavailable)
        }
    }

    /**
     * 为预览弹窗懒加载 workspaceRoot。
     * 当前 ViewModel 的 workspaceRoot 可能还未被填充，会在这里异步补齐。
     */
    suspend fun fetchWorkspaceRootForPreview(cid: String, linkType: RcLinkType): String {
        if (cid == conversationId && agentType.isNotBlank()) return agentType
        var result = ""
        if (cid.isNotEmpty()) {
            // An exception from the call becomes null, so neither onSuccess nor onFailure runs and
            // the result stays empty. An empty cid skips the request.
            runCatching {
                getSessionGateway().getConversationDetail(linkType, cid)
            }.getOrNull()?.onSuccess { response ->
                result = response.data?.result?.let { rawResult ->
                    val rawJson = JSON.toJSONString(rawResult)
                    // The result is serialized and parsed again so any result shape can be read as
                    // an object. A parse failure or a missing "path" gives an empty string.
                    runCatching { JSON.parseObject(rawJson) }.getOrNull()?.getString("path")
                }.orEmpty().trim()
                // 仅当当前会话正是预览目标时才写缓存
                if (cid == conversationId && linkType == this.linkType) {
                    applyConversationWorkspacePath(result)
                }
            }?.onFailure { error ->
                AppLog.e(
                    "AccioWork-AIChatStream",
                    "fetchWorkspaceRootForPreview detail failed: cid=$cid\n${error.stackTraceToString()}"
                )
            }
        }
        // cid 仍是当前会话时，以 resolveWorkspacePath 的结果为准
        if (cid == conversationId && linkType == this.linkType) {
            // For the current conversation, resolveWorkspacePath replaces the fetched value.
            result = resolveWorkspacePath()
        }
        return result
    }

    /**
     * 初始化插件连接状态。
     * fromHistory 仅在会话 ID 非空时才可能为 true。
     */
    fun initPluginState() {
        // State is captured before launching, so the coroutine works on this snapshot even if
        // fields change meanwhile.
        val capturedLinkType = linkType
        val capturedAgentType = getEffectiveAgentId()
        val capturedRealConvId = conversationIdFlow.value.takeIf { it.isNotBlank() }
        // This needs a non-blank conversation id, no pending animation, and emptyBacklogResponses.
        val capturedFromHistory = !animationPending && emptyBacklogResponses && capturedRealConvId != null
        val syncKey = getSessionGateway().getPluginSyncKey(capturedLinkType, capturedAgentType)
        scope.launch {
            syncPluginState(syncKey, capturedLinkType, capturedAgentType, capturedRealConvId, capturedFromHistory)
        }
    }

}
