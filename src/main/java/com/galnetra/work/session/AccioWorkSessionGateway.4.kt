package com.galnetra.work.session

import com.galnetra.work.feature.FeatureRefreshTrigger
import com.galnetra.work.feature.RefreshableFeature
import com.galnetra.work.feature.coordinator.AccioWorkFeatureCoordinator
import com.galnetra.work.feature.selection.AgentPluginBindingStore
import com.galnetra.work.feature.selection.PluginSelectionStore
import com.galnetra.work.link.AccioWorkLinkCoordinator
import com.galnetra.work.link.LinkReason
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.RemoteControlManager
import com.galnetra.work.sdk.aichat.remote.model.AgentPluginBindings
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import kotlin.jvm.internal.Ref
import unnamed.AiChatLinkResolver
import unnamed.ComposePluginItem
import unnamed.FeatureRefreshSelector
import unnamed.LinkContext
import unnamed.Skill
import unnamed.WsFrameDispatcher

class AccioWorkSessionGateway(
    private val linkCoordinator: AccioWorkLinkCoordinator,
    private val featureCoordinator: AccioWorkFeatureCoordinator,
    private val sessionStore: AiChatLinkResolver,
    private val pluginSelectionStore: PluginSelectionStore,
    private val agentPluginBindingStore: AgentPluginBindingStore,
    private val lastAgentStore: LastAgentStore,
    private val callbacksByRequest: MutableMap<String, CompletionCallbacks>,
) {
    class CompletionCallbacks(
        val onCompleted: (WsFrameDispatcher.CompletedFields) -> Unit,
        val onFailure: (WsFrameDispatcher.FieldCompletionFailure) -> Unit,
    )

    suspend fun ensureVpsReady(reason: LinkReason): Result<LinkContext> =
        linkCoordinator.ensureVpsReady(reason)

    suspend fun ensureWsReady(
        linkType: RcLinkType,
        reason: LinkReason,
    ): Result<LinkContext> = linkCoordinator.ensureWsReady(linkType, reason)

    suspend fun refreshPlugins(linkType: RcLinkType): Result<List<ComposePluginItem>> =
        featureCoordinator.refreshPlugins(linkType)

    suspend fun refreshSkills(
        linkType: RcLinkType,
        agentId: String,
    ): Result<List<Skill>> = featureCoordinator.refreshSkills(
        linkType = linkType,
        agentId = agentId,
    )

    suspend fun refreshReferencedPluginIds(
        linkType: RcLinkType,
        conversationId: String,
        agentId: String,
    ): Result<List<String>> = loadReferencedPluginIds(
        linkType, agentId, conversationId,
    )

    private suspend fun executeFeatureTrigger(
        trigger: FeatureRefreshTrigger,
        linkType: RcLinkType,
        agentId: String?,
        skipAgentWhenCached: Boolean,
    ) {
        // 空白的 agentId 视为未指定
        val resolvedAgentId = agentId?.takeIf { it.isNotBlank() }
        val features = FeatureRefreshSelector.featuresFor(
            trigger = trigger,
            hasAgent = resolvedAgentId != null,
        )
        if (features.contains(RefreshableFeature.AGENT)) {
            // With the flag set, the agent catalog is loaded only when the observed list is empty.
            if (skipAgentWhenCached) {
                if (observeAgents(linkType).value.isEmpty()) {
                    featureCoordinator.ensureAgentDisplayCatalog(linkType)
                }
            } else {
                refreshAgentCatalog(linkType)
            }
        }
        if (features.contains(RefreshableFeature.MODEL)) {
            refreshModels(linkType)
        }
        if (features.contains(RefreshableFeature.PLUGIN)) {
            refreshPlugins(linkType)
        }
        /**
         * Skills need an agent, so this is skipped for a null or blank agentId even when SKILL is
         * selected.
         */
        if (features.contains(RefreshableFeature.SKILL) && resolvedAgentId != null) {
            refreshSkills(linkType, resolvedAgentId)
        }
    }

    fun resetLink() {
        linkCoordinator.restoreSelectedLinkType()
    }

    /**
     * 在插件绑定作用域内，确保连接就绪后执行插件绑定请求。
     */
    private suspend fun executePluginBinding(
        linkType: RcLinkType,
        agentId: String,
        request: suspend (RemoteControlManager, () -> Unit) -> AgentPluginBindings,
    ): AgentPluginBindings {
        // A missing scope throws IllegalStateException before any connection work starts.
        val scope = sessionStore.resolveAgentScope(
            linkType,
            agentId,
            true,
        ) ?: error("Plugin binding scope is unavailable")
        val manager = linkCoordinator.getRemoteManager(linkType)
        // Taken before waiting for the connection and passed to checkCurrentConnection together
        // with the later connection values.
        val spaceEpoch = sessionStore.getSpaceEpoch()
        // Holders let the checkCurrent lambda read the epoch and device id that are filled in
        // later inside the execute block.
        val connectionEpoch = Ref.ObjectRef<Long>()
        val targetDeviceId = Ref.ObjectRef<String>()
        val checkCurrent = {
            checkCurrentConnection(
                spaceEpoch, this, linkType, agentId,
                connectionEpoch, scope, manager, targetDeviceId,
            )
        }
        // The same checkCurrent goes to the store and to the request, so both check against one
        // set of captured values.
        return agentPluginBindingStore.execute(scope, checkCurrent) {
            // getOrThrow turns a failed link into an exception, so the request never runs without
            // a ready socket.
            linkCoordinator.ensureWsReady(linkType, LinkReason.UNKNOWN).getOrThrow()
            // Read only after the socket is ready, so they describe the connection the request
            // will actually use.
            connectionEpoch.element = manager.getConnectionEpoch()
            targetDeviceId.element = manager.getTargetDeviceId()
            // Checked once before the request, so a connection that is no longer current stops it
            // before anything is sent.
            checkCurrent()
            request(manager, checkCurrent)
        }
    }

    fun registerClientListener(
        linkType: RcLinkType,
        clientId: String,
        listener: (WsFrameDispatcher.CompletedFields) -> Unit,
        onFailure: (WsFrameDispatcher.FieldCompletionFailure) -> Unit,
    ) {
        // Blank ids register nothing.
        if (clientId.isBlank()) return
        // The map write and registerCallbacks run under one lock; a repeated clientId replaces its
        // earlier callbacks.
        synchronized(callbacksByRequest) {
            callbacksByRequest[clientId] = CompletionCallbacks(
                onCompleted = listener,
                onFailure = onFailure,
            )
            registerCallbacks(linkType)
        }
    }

    fun saveAgent(linkType: RcLinkType, agent: AgentVO) {
        lastAgentStore.saveLastAgent(linkType, agent)
    }

    fun getReferencedPluginIds(linkType: RcLinkType, agentId: String): List<String> {
        return AccioWorkRuntime.collectPluginIds(linkType, agentId)
    }
}
