package com.galnetra.work.session

import android.util.Log
import com.galnetra.work.feature.coordinator.AccioWorkFeatureCoordinator
import com.galnetra.work.feature.selection.AgentPluginBindingStore
import com.galnetra.work.feature.selection.LegacyPluginBindingMigration
import com.galnetra.work.feature.selection.PluginSelectionStore
import com.galnetra.work.link.AccioWorkLinkCoordinator
import com.galnetra.work.link.LinkReason
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import kotlinx.coroutines.flow.StateFlow
import unnamed.AgentResolution
import unnamed.CompletionEvent
import unnamed.ConversationListInput
import unnamed.ConversationStateStore

internal class AccioWorkSessionGateway(
    private val linkCoordinator: AccioWorkLinkCoordinator,
    private val featureCoordinator: AccioWorkFeatureCoordinator,
    private val pluginSelectionStore: PluginSelectionStore,
    private val agentPluginBindingStore: AgentPluginBindingStore,
    private val legacyBindingMigration: com.galnetra.work.feature.selection.LegacyPluginBindingMigration,
    private val lastAgentStore: LastAgentStore,
    val linkTypeState: StateFlow<RcLinkType>,
    private val callbacksByRequest: MutableMap<String, CompletionCallbacks>
) {

    /** 一次请求的完成与失败回调。 */
    class CompletionCallbacks(
        val onCompleted: (CompletionEvent.Completed) -> Unit,
        val onFailure: (CompletionEvent.Failed) -> Unit
    )

    /**
     * APP_FOREGROUND 时修复 PC 链路：PC 链路未连接、且设备在权威清单中在线并已配对时，
     * 重新发起 PC 连接；否则只刷新前台设备缓存。
     */
    suspend fun repairPcLinkOnForeground() {
        val linkType = RcLinkType.PC
        val currentManager = linkCoordinator.getRemoteManager(linkType)
        if (currentManager.isWsConnected()) return
        /**
         * Device ids of zero or below count as absent, so the status snapshot id is tried next.
         * With neither id present there is no device to repair.
         */
        val deviceId = AccioWorkRuntime.deviceState.value?.deviceId?.takeIf { it > 0L }
            ?: AccioWorkRuntime.statusFlow.value?.snapshotDeviceId?.takeIf { it > 0L }
            ?: return
        val current = linkCoordinator.getRemoteManager(linkType)
        /**
         * The manager is read again after the device id lookup. It is left alone only if it is
         * connected to this same device, compared as a string.
         */
        if (current.connectionState.value is WsConnectionState.Connected &&
            current.targetDeviceId == deviceId.toString()
        ) {
            return
        }
        val snapshot = featureCoordinator.fetchDevices("APP_FOREGROUND")
        val target = snapshot.items?.firstOrNull { it.deviceId == deviceId }
        /**
         * A reconnect happens only when the snapshot is authoritative and the device is online and
         * paired. A non-authoritative snapshot passes null instead of a possibly stale entry.
         */
        if (!snapshot.isAuthoritative || target == null || !target.online || !target.paired) {
            // 权威已知离线/不可配对时只清环境缓存，不触发 WS 重新拉起。
            AccioWorkRuntime.updateForegroundDevice(if (snapshot.isAuthoritative) target else null)
            return
        }
        /**
         * join waits for the connect request before logging, so the log shows the state after the
         * request.
         */
        AccioWorkRuntime.connectPcDevice(deviceId, false, false).join()
        Log.i(
            "AccioWork-SessionGw",
            "[WS_LIFECYCLE] foreground_pc_repair_connect_requested deviceId=$deviceId " +
                "ws=${current.connectionState.value}"
        )
    }

    /**
     * 获取会话数量按 agent 分组统计。
     */
    suspend fun getConversationCountByAgent(linkType: RcLinkType, groupBy: String?): Result<RemoteCommandResponse> {
        val linkContext = ensureCommandReady(linkType, LinkReason.CONVERSATION_LIST).getOrElse {
            return Result.failure(it)
        }
        return linkContext.manager.getConversationCountByAgent(
            type = "dm",
            path = "im",
            agentId = groupBy
        )
    }

    /**
     * 读取 agent 所需插件 ID。
     */
    fun getRequiredPluginIdsForAgent(linkType: RcLinkType, agentId: String): List<String> {
        val runtime = AccioWorkRuntime.getAgentsFlowFor(linkType).value.find { it.id == agentId }
        return runtime?.requiredPluginIds.orEmpty()
    }

    /**
     * 重置指定账户的会话与链路上下文。
     */
    fun resetForAccount(accountId: String?) {
        lastAgentStore.clearForAccount(accountId)
        linkCoordinator.clearAccountLink(accountId)
    }

    suspend fun getConversationDetail(
        linkType: RcLinkType,
        conversationId: String
    ): Result<RemoteCommandResponse> {
        val account = AccioWorkServices.accountSession.awaitCurrentAccount().getOrElse {
            return Result.failure(it)
        }

        // 1) 入口快照
        ConversationStateStore.setLinkType(conversationId, linkType)
        val entrySnapshot = AccioWorkRuntime.sessionStateFlow.value
            .takeIf { it.accountId() == account.accountIdOrNull && it.isReady() }

        // 2) 确保 WS 准备好
        val linkContext = ensureWsReady(linkType, LinkReason.HISTORY).getOrElse {
            return Result.failure(it)
        }

        // 3) 入口 vs 出口空间一致性校验
        val revalidationSnapshot = AccioWorkRuntime.sessionStateFlow.value
        // Only a snapshot taken while ready and under the same account is compared. If the entry
        // snapshot was null, this check is skipped. Otherwise a change of account, space id or
        // space version while ensureWsReady was suspended fails the load.
        if (entrySnapshot != null && (
                entrySnapshot.accountId() != revalidationSnapshot.accountId() ||
                entrySnapshot.spaceId() != revalidationSnapshot.spaceId() ||
                entrySnapshot.spaceVersion() != revalidationSnapshot.spaceVersion()
            )
        ) {
            return Result.failure(IllegalStateException("Conversation space changed before loading"))
        }

        if (!account.isStillCurrent(revalidationSnapshot, linkContext)) {
            return Result.failure(IllegalStateException("Account changed during conversation loading"))
        }

        val result = linkContext.manager.getConversationDetail(conversationId)
        // The detail call suspends, so the account and link are checked again. A response that
        // arrives after either has changed is dropped, not returned.
        if (!account.isStillCurrent(revalidationSnapshot, linkContext)) {
            return Result.failure(IllegalStateException("Conversation execution context changed during loading"))
        }
        return result
    }

    /**
     * 解析当前应使用的 agent（currentAgentId > pendingNote > lastAgent > 默认）。
     */
    fun resolveCurrentAgent(linkType: RcLinkType, currentAgentId: String?): AgentResolution? {
        val manager = linkCoordinator.getRemoteManager(linkType)
        val agents = observeAgents(linkType).value
        val requestedId = currentAgentId?.takeIf { it.isNotBlank() }
            ?: manager.getPendingAgentId()?.takeIf { it.isNotBlank() }
        // An explicit or pending id wins even if it is not in the agent list, in which case the
        // resolution carries a null agent. It is written back as pending so later calls keep it.
        if (requestedId != null) {
            manager.setPendingAgentId(requestedId)
            val agent = agents.firstOrNull { it.id == requestedId }
            return AgentResolution(requestedId, agent)
        }
        if (agents.isEmpty()) {
            return null
        }
        // A last agent that is no longer listed falls through to the default.
        val lastAgentId = lastAgentStore.getSnapshot(linkType)?.id?.takeIf { it.isNotBlank() }
        val agent: AgentVO = lastAgentId?.let { id -> agents.firstOrNull { it.id == id } }
            ?: selectDefaultAgent(agents)
            ?: return null
        // An agent with a blank id yields null and is never stored as pending.
        val agentId = agent.id.takeIf { it.isNotBlank() } ?: return null
        manager.setPendingAgentId(agentId)
        return AgentResolution(agentId, agent)
    }

    /** 按 clientId 取完成回调；clientId 为空时取第一个。 */
    fun getCallbacksForClient(clientId: String?): CompletionCallbacks? {
        // The map itself is the lock, so every other access must synchronize on it too.
        synchronized(callbacksByRequest) {
            if (clientId != null && clientId.isNotBlank()) {
                // A non-blank id with no entry returns null and does not fall back to the first
                // entry.
                return callbacksByRequest[clientId]
            }
            return callbacksByRequest.values.firstOrNull()
        }
    }

    /**
     * 获取会话列表。
     */
    suspend fun getConversationList(
        input: ConversationListInput
    ): Result<RemoteCommandResponse> {
        val linkType = input.peekLinkType()
        val linkContext = ensureCommandReady(linkType, LinkReason.CONVERSATION_LIST).getOrElse {
            return Result.failure(it)
        }

        return linkContext.manager.getConversationList(
            type = input.peekType(),
            pageIndex = input.peekPageIndex(),
            pageSize = input.peekPageSize(),
            agentId = input.peekAgentId(),
            excludeFrom = input.peekExcludeFrom(),
            orderBy = input.peekOrderBy(),
            order = input.peekOrder(),
            path = input.peekPath(),
            mentionedAgent = input.peekDateKey()
        )
    }

    fun closeLink(linkType: RcLinkType) {
        linkCoordinator.retryConnect(linkType)
    }

}
