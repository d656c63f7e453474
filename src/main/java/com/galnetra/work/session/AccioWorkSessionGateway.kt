package com.galnetra.work.session

import com.galnetra.work.feature.FeatureKind
import com.galnetra.work.feature.coordinator.AccioWorkFeatureCoordinator
import com.galnetra.work.feature.selection.AgentPluginBindingStore
import com.galnetra.work.feature.selection.LegacyPluginBindingMigration
import com.galnetra.work.feature.selection.PluginSelectionStore
import com.galnetra.work.link.AccioWorkLinkCoordinator
import com.galnetra.work.link.LinkReason
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.ChatFieldCompletionFlags
import com.galnetra.work.sdk.aichat.remote.RemoteControlConfig
import com.galnetra.work.sdk.aichat.remote.RemoteControlManager
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.sdk.auth.ConnectorSelection
import com.taobao.orange.OrangeConfig
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.StateFlow
import unnamed.AgentPluginFilter
import unnamed.AiChatLinkResolver
import unnamed.AppSpaceState
import unnamed.ComposePluginItem
import unnamed.FeatureCacheKey
import unnamed.LinkContext
import unnamed.SendChatInput
import unnamed.WorkLifecycleToken
import unnamed.WsFrameDispatcher.CompletedFields
import unnamed.WsFrameDispatcher.FieldCompletionFailure
import unnamed.WsUrlBuilder

class AccioWorkSessionGateway(
    private val linkCoordinator: AccioWorkLinkCoordinator,
    private val featureCoordinator: AccioWorkFeatureCoordinator,
    featureScopeResolver: AiChatLinkResolver,
    private val pluginSelectionStore: PluginSelectionStore,
    private val agentPluginBindingStore: AgentPluginBindingStore,
    private val legacyPluginBindingMigration: LegacyPluginBindingMigration,
    private val lastAgentStore: LastAgentStore,
) {
    private val sessionStore = featureScopeResolver

    val selectedLinkTypeState: StateFlow<RcLinkType> = linkCoordinator.selectedLinkTypeFlow

    private val chatFieldCompletionFlags: ChatFieldCompletionFlags = RemoteControlConfig()
    private val callbacksByRequest = mutableMapOf<String, CompletionCallbacks>()
    private val supportedRequestPlugins = mutableSetOf<RcLinkType>()

    /** 连接 VPS */
    fun connectVpsLink(reason: LinkReason) {
        linkCoordinator.connectVps(reason)
    }

    private fun readOrangeConfig(key: String): String? {
        // Any exception from the config lookup yields null rather than propagating.
        return runCatching {
            OrangeConfig.getInstance().getConfig("accio_work_agent_config", key, "")
        }.getOrNull()
    }

    internal fun isLinkStateCurrent(
        token: WorkLifecycleToken,
        spaceState: AppSpaceState,
        linkContext: LinkContext,
    ): Boolean {
        val currentSpace = AccioWorkRuntime.sessionStateFlow.value
        // Every part must match: the token, account, space, epoch and target device. The epoch
        // comparison rejects a re-entered space even when its keys are the same.
        return AccioWorkServices.accountSession.containsToken(token)
            && currentSpace.accountKey == spaceState.accountKey
            && currentSpace.spaceKey == spaceState.spaceKey
            && currentSpace.epoch == spaceState.epoch
            && linkContext.manager.targetDeviceId == linkContext.readTargetDeviceId()
    }

    private fun checkPluginScopeBeforeSend(
        spaceEpoch: Long,
        input: SendChatInput,
        expectedCacheKey: String,
    ) {
        // If the space epoch changed, the current key is null and can never equal a non-null
        // expected key, so the check always throws IllegalStateException.
        val currentCacheKey = if (spaceEpoch == sessionStore.spaceEpoch) {
            sessionStore.resolveDisplayFeatureScope(input.readLinkType(), FeatureKind.PLUGIN)?.cacheKey
        } else {
            null
        }
        check(currentCacheKey == expectedCacheKey) { "Plugin binding scope changed before sending" }
    }

    private fun verifyPluginBindingScope(
        spaceEpoch: Long,
        linkType: RcLinkType,
        agentId: String,
        expectedConnectionEpoch: Ref.ObjectRef<Long?>,
        expectedScope: FeatureCacheKey,
        manager: RemoteControlManager,
        expectedDeviceId: Ref.ObjectRef<String?>,
    ) {
        // With no recorded connection epoch, the agent scope is resolved with the cached-fallback
        // flag on; once an epoch is recorded, only a fresh scope can match.
        val scopeUnchanged = spaceEpoch == sessionStore.spaceEpoch &&
            sessionStore.resolveAgentScope(linkType, agentId, expectedConnectionEpoch.element == null)?.cacheKey ==
            expectedScope.cacheKey
        // 未记录连接代次时只校验作用域；否则连接代次与目标设备也须一致
        val connectionEpoch = expectedConnectionEpoch.element
        check(
            scopeUnchanged &&
                (connectionEpoch == null ||
                    (connectionEpoch == manager.connectionEpoch &&
                        expectedDeviceId.element == manager.targetDeviceId))
        ) { "Plugin binding scope changed" }
    }

    private fun handleCompleted(ack: CompletedFields) {
        // An id with no registered callbacks drops the ack silently.
        val callbacks = getCallbacksForClient(ack.clientMessageId)
        callbacks?.onCompleted?.invoke(ack)
    }

    private fun handleFailed(failure: FieldCompletionFailure) {
        // An id with no registered callbacks drops the failure silently.
        val callbacks = getCallbacksForClient(failure.clientMessageId)
        callbacks?.onFailure?.invoke(failure)
    }

    fun filterPluginsForAgent(
        linkType: RcLinkType,
        agent: AgentVO?,
        plugins: List<ComposePluginItem>,
    ): List<ComposePluginItem> {
        // Live bindings are used only when connected and an agent is given; an empty bound list is
        // still non-null and is not replaced by the agent's own ids.
        val wsPluginIds = agent?.takeIf { isConnected(linkType) }?.let { currentAgent ->
            sessionStore.resolveAgentScope(
                linkType = linkType,
                agentId = currentAgent.id,
                allowCachedFallback = true,
            )?.let { agentPluginBindingStore.findBindings(it)?.pluginIds }
        }
        val applicablePluginIds = if (wsPluginIds != null) {
            wsPluginIds
        } else {
            // Fallback when disconnected or no binding is found; a null agent gives an empty list.
            agent?.pluginIds.orEmpty() + agent?.requiredPluginIds.orEmpty()
        }
        return AgentPluginFilter.filterPlugins(
            plugins = plugins,
            currentAgentPluginId = AgentPluginFilter.resolvePluginId(
                agentType = agent?.agentType,
                packageCode = agent?.packageCode,
                sourcePluginId = agent?.sourcePluginId,
            ),
            applicablePluginIds = applicablePluginIds,
            denyListRaw = readOrangeConfig("mobile_agent_plugin_denylist"),
            hiddenRulesRaw = readOrangeConfig("mobile_agent_plugin_hidden_rules"),
            disableHiddenFilters = AgentPluginFilter.isDisabledFlag(
                readOrangeConfig("mobile_agent_plugin_hidden_enabled"),
            ),
        )
    }

    suspend fun updateConversationConnectorSelection(
        linkType: RcLinkType,
        conversationId: String,
        connectorSelection: ConnectorSelection,
    ): Result<RemoteCommandResponse> {
        val execution = buildExecutionKey(linkType)
        val linkContext = ensureCommandReady(linkType, LinkReason.UNKNOWN)
            .getOrElse { return Result.failure(it) }
        // The key is built before the suspending readiness step and compared after it, so a change
        // of cache key, PC id or gateway host in between fails the request instead of sending it
        // elsewhere.
        return if (execution != buildExecutionKey(linkType)) {
            Result.failure(IllegalStateException("Execution environment changed during account selection update"))
        } else {
            linkContext.manager.updateConnectorSelection(
                targetSessionId = conversationId,
                connectorSelection = connectorSelection,
            )
        }
    }

    /** 执行环境标识，用于发送命令前确认环境未变化。 */
    fun buildExecutionKey(linkType: RcLinkType): String {
        // Yields "<cacheKey>|<pcId>|<gatewayHost>"; a change in any one part changes the whole
        // key.
        return buildString {
            append(cacheKey(linkType, null))
            append('|')
            append(getPcId(linkType))
            append('|')
            append(WsUrlBuilder.gatewayHost)
        }
    }

    /**
     * 更新会话使用的模型。
     */
    suspend fun updateConversationModel(
        linkType: RcLinkType,
        conversationId: String,
        sessionModel: String?,
        sessionModelDisplayName: String?,
    ): Result<RemoteCommandResponse> {
        val linkContext = ensureCommandReady(linkType, LinkReason.UNKNOWN)
            .getOrElse { return Result.failure(it) }
        val manager = linkContext.manager
        return manager.updateSessionModel(conversationId, sessionModel, sessionModelDisplayName)
    }

    fun getConversationPluginIds(
        linkType: RcLinkType,
        agentId: String,
        conversationId: String,
    ): List<String> {
        // A blank id throws IllegalArgumentException even when connected.
        require(conversationId.isNotBlank()) { "conversationId must not be blank" }
        // While connected, bound ids are returned as they are, without the stored selection or the
        // merge with required ids.
        if (isConnected(linkType)) {
            return getAgentBoundPluginIds(linkType, agentId)
        }
        val defaultPluginIds = getAgentDefaultPluginIds(linkType, agentId)
        // With no conversation scope, defaults are returned without merging required ids.
        val scope = sessionStore.resolveConversationScope(linkType, conversationId) ?: return defaultPluginIds
        // With no stored selection, defaults are used, then required ids are merged in.
        val selectedPluginIds = pluginSelectionStore.readPluginIds(scope) ?: defaultPluginIds
        return PluginSelectionStore.mergeWithRequired(
            selectedPluginIds,
            getRequiredPluginIdsForAgent(linkType, agentId),
        )
    }

    class CompletionCallbacks(
        val onCompleted: (CompletedFields) -> Unit,
        val onFailure: (FieldCompletionFailure) -> Unit,
    )

}
