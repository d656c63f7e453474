package com.galnetra.work.session

import com.galnetra.work.feature.FeatureKind
import com.galnetra.work.feature.selection.LegacyPluginBindingMigration
import com.galnetra.work.link.AccioWorkLinkCoordinator
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import unnamed.AiChatLinkResolver
import unnamed.ConversationStateStore
import unnamed.LinkReadinessState
import unnamed.ModelVO
import unnamed.PermissionResultInput
import unnamed.SendChatInput
import unnamed.WsFrameDispatcher

// This file shows part of the AccioWorkSessionGateway class: the legacy plugin-selection and
// draft observers, chat sending, link state, agent and model queries, permission dispatch,
// and removal of an agent. Members used here that are declared in other parts of the class:
//   val featureCoordinator: AccioWorkFeatureCoordinator
//   val agentPluginBindingStore: PluginSelectionStore
//   fun recordChatSend(epoch: Long, gateway: AccioWorkSessionGateway, input: SendChatInput, pluginKey: String?)
//   fun findLastAgentId(linkType: RcLinkType): String?
//   fun observePluginSelection(linkType: RcLinkType, agentId: String, conversationId: String?): Flow<List<String>>
//   suspend fun setPluginBinding(linkType: RcLinkType, agentId: String, pluginId: String, enabled: Boolean, conversationId: String?): Result<*>
//   fun buildRequestParams(input: SendChatInput): Map<String, String>
//   fun getReferencedPluginIds(linkType: RcLinkType, agentId: String): List<String>
//   fun getConversationPluginIds(linkType: RcLinkType, agentId: String, conversationId: String): List<String>?
//   fun getPluginIds(linkType: RcLinkType, agentId: String): List<String>
//   suspend fun resolveAgent(linkType: RcLinkType, currentAgentId: String?, requestedAgentType: String?): Result<AgentResolution>
//   fun rememberSelectedAgent(linkType: RcLinkType, scope: String?, agentId: String)
class AccioWorkSessionGateway internal constructor(
    private val sessionStore: AiChatLinkResolver,
    private val linkCoordinator: AccioWorkLinkCoordinator,
    private val legacyPluginBindingMigration: LegacyPluginBindingMigration,
    private val linkTypeState: StateFlow<RcLinkType>,
) {
    private val completionCallbacks = mutableMapOf<String, CompletionCallbacks>()
    private val registeredLinkTypes = mutableSetOf<RcLinkType>()

    // --- Streaming ---------------------------------------------------------

    /**
     * 双发模式专用的 legacy plugin_ids 观察。按 (linkType, [conversationId]) 作用域读取
     * PluginSelectionStore 中的选择状态，缺省时使用智能体的默认插件。
     *
     * @throws IllegalArgumentException conversationId 为 blank。
     */
    fun observeLegacyConversationPluginSelection(
        linkType: RcLinkType,
        agentId: String,
        conversationId: String,
    ): Flow<List<String>> {
        // A blank conversationId throws IllegalArgumentException before any store access.
        require(!conversationId.isBlank()) { "conversationId must not be blank" }
        val legacyDefaultIds = getReferencedPluginIds(linkType, agentId)
        val scope = sessionStore.resolveConversationScope(
            runId = linkType,
            conversationId = conversationId,
        )
        // Without a resolved scope, this flow emits at most one list and then completes. It never
        // observes the store. It emits nothing if the epoch or the scope's cacheKey changes while
        // the cache is read, so a stale selection is never published.
        if (scope == null) {
            return flow {
                val epoch = sessionStore.spaceEpoch
                val initialScope = sessionStore.resolveConversationScope(
                    runId = linkType,
                    conversationId = conversationId,
                    allowMissingEpoch = true,
                )
                val localLegacyIds = featureCoordinator.loadCachedPluginSelection(
                    linkType = linkType,
                    conversationId = conversationId,
                )
                // The epoch and scope are checked again after the cache load, because the space
                // may have switched in between.
                if (sessionStore.spaceEpoch == epoch) {
                    val latestScope = sessionStore.resolveConversationScope(
                        runId = linkType,
                        conversationId = conversationId,
                        allowMissingEpoch = true,
                    )
                    if (latestScope?.cacheKey == initialScope?.cacheKey) {
                        // An empty cache falls back to the agent's referenced default plugin ids.
                        emit(localLegacyIds ?: legacyDefaultIds)
                    }
                }
            }
        }
        val conversationSelectionFlow = flow {
            // Seeding happens before observing, so the defaults are in place before the store's
            // first value is collected.
            agentPluginBindingStore.seedSelection(scope, legacyDefaultIds)
            emitAll(
                agentPluginBindingStore.observeSelection(scope).map { it.value }
            )
        }
        // combine emits nothing until both the selection flow and the agent list have emitted
        // once. After that, every change re-evaluates whether agentId is still present.
        return combine(
            conversationSelectionFlow,
            AccioWorkRuntime.getAgentsFlowFor(linkType),
        ) { pluginIds, agents ->
            // 智能体不在列表中时不返回插件。
            if (agents.any { it.id == agentId }) pluginIds else emptyList()
        }.distinctUntilChanged()
    }

    /**
     * 双发模式专用的 legacy plugin_ids 草稿观察。与 [observeLegacyConversationPluginSelection]
     * 的差别在于它按 (linkType, agentId) 的 agent 级草稿作用域读取。
     */
    fun observeLegacyPluginDraft(linkType: RcLinkType, agentId: String): Flow<List<String>> {
        val legacyDefaultIds = getReferencedPluginIds(linkType, agentId)
        // Without a strict agent scope, this returns the defaults once and does not check the
        // agent list.
        val scope = sessionStore.resolveStrictAgentScope(runId = linkType, agentId = agentId)
            ?: return flowOf(legacyDefaultIds)
        val draftSelectionFlow = flow {
            agentPluginBindingStore.seedDraft(scope, legacyDefaultIds)
            emitAll(
                agentPluginBindingStore.observeSelection(scope).map { it.value }
            )
        }
        return combine(
            draftSelectionFlow,
            AccioWorkRuntime.getAgentsFlowFor(linkType),
        ) { pluginIds, agents ->
            // 智能体不在列表中时不返回插件。
            if (agents.any { it.id == agentId }) pluginIds else emptyList()
        }.distinctUntilChanged()
    }

    /**
     * 双发模式：发送入口。
     *
     * 带显式插件时先绑定插件（无智能体时先解析智能体），
     * 查询智能体绑定的技能列表，最终委托给 [linkCoordinator] 的远程 chat 通道。
     */
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    suspend fun sendChat(input: SendChatInput): Boolean {
        val explicitPluginId = input.explicitPluginId
        if (explicitPluginId != null) {
            // The epoch and active scope key are captured before any suspending call, so
            // recordChatSend sees the state from when the send began.
            val transitionEpoch = sessionStore.spaceEpoch
            val activeScope = sessionStore.resolveDisplayFeatureScope(
                runId = input.linkType,
                kind = FeatureKind.PLUGIN,
            )
            val activeScopeKey = activeScope?.cacheKey
            val explicitAgentId = input.agentId
            // A blank agentId means an agent is resolved first. The recursive call carries
            // explicitPluginId again and re-enters this branch with the resolved id, which is
            // where the binding happens. getOrThrow turns a failed resolution or binding into an
            // exception instead of a false return.
            if (explicitAgentId.isNullOrBlank()) {
                val resolvedAgent = resolveAgent(
                    linkType = input.linkType,
                    currentAgentId = null,
                    requestedAgentType = input.agentType,
                ).getOrThrow()
                recordChatSend(transitionEpoch, this, input, activeScopeKey)
                return sendChat(input.copy(agentId = resolvedAgent.resolvedAgentId))
            }
            setPluginBinding(
                linkType = input.linkType,
                agentId = explicitAgentId,
                pluginId = explicitPluginId,
                enabled = true,
                conversationId = input.conversationId,
            ).getOrThrow()
            recordChatSend(transitionEpoch, this, input, activeScopeKey)
        }

        val linkType = input.linkType
        val remoteChatManager = linkCoordinator.getRemoteManager(linkType)
        // This is looked up only when input.agentId is non-blank. It holds findLastAgentId's
        // value, not input.agentId, and is read before rememberSelectedAgent can change it.
        val oldAgentId = input.agentId?.takeIf { it.isNotBlank() }
            ?.let { findLastAgentId(linkType) }

        // 双发模式：记录会话所属的 link 类型。
        if (!input.conversationId.isNullOrBlank()) {
            // This records the link type so that dispatchRemoteInput can route permission replies
            // for this conversation to the same link.
            ConversationStateStore.setLinkType(input.conversationId, input.linkType)
        }

        // 双发模式：构建请求参数。
        val finalRequestParamsJson = buildRequestParams(input)

        // 双发模式：解析 agent 名称和类型。
        val agent = input.agentId?.let { agentId ->
            AccioWorkRuntime.getAgentsFlowFor(linkType = input.linkType).value.find { it.id == agentId }
        }

        // 双发模式：智能体启用时不传插件；否则优先取会话级插件，回退到智能体级插件。
        val enabledPluginIds = when {
            // When the remote agent is enabled, the plugin list is always sent empty.
            remoteChatManager.isAgentEnabled -> emptyList()
            else -> {
                // A null agentId is looked up as "". Conversation-level ids are used only when
                // conversationId is non-blank and the lookup is non-null; otherwise the
                // agent-level ids apply.
                input.agentId
                    .orEmpty()
                    .let { agentId ->
                        input.conversationId
                            ?.takeIf { it.isNotBlank() }
                            ?.let { conversationId ->
                                getConversationPluginIds(
                                    linkType = input.linkType,
                                    agentId = agentId,
                                    conversationId = conversationId,
                                )
                            }
                            ?: getPluginIds(input.linkType, agentId)
                    }
            }
        }

        // A blank or whitespace-only optionId is sent as null.
        val optionId = input.optionId?.trim()?.takeIf { it.isNotEmpty() }
        val success = remoteChatManager.sendChatMessage(
            text = input.content,
            conversationId = input.conversationId,
            agentId = input.agentId,
            attachments = input.attachments,
            skills = input.skills,
            model = input.model,
            enabledPlugins = enabledPluginIds,
            clientId = input.clientId,
            path = input.path,
            refCards = input.refCards,
            requestParamsJson = finalRequestParamsJson,
            agentName = agent?.name?.trim()?.takeIf { it.isNotEmpty() },
            agentType = input.agentType?.trim()?.takeIf { it.isNotEmpty() }
                ?: agent?.agentType?.trim()?.takeIf { it.isNotEmpty() },
            optionId = optionId,
            modelName = input.modelName,
            modelDescription = input.modelDescription,
            connector = input.connector,
        )
        // The selected agent is remembered only after a successful send with a non-null agentId. A
        // failed send leaves the previous selection in place.
        if (success && input.agentId != null) {
            rememberSelectedAgent(
                linkType = input.linkType,
                scope = oldAgentId,
                agentId = input.agentId,
            )
        }
        return success
    }

    /** 双发模式：当前 link 连接状态 */
    fun observeLinkState(linkType: RcLinkType): StateFlow<LinkReadinessState> =
        linkCoordinator.getLinkStateFlow(linkType = linkType)

    /** 双发模式：当前 link 的模型列表 */
    fun observeModels(linkType: RcLinkType): StateFlow<List<ModelVO>> =
        AccioWorkRuntime.getModelsFlow(linkType = linkType)

    /** 双发模式：远程输入分发（权限确认 / ask_user） */
    fun dispatchRemoteInput(input: PermissionResultInput): Boolean {
        // If sendChat never recorded a link type for this conversation, the reply goes through the
        // currently selected link type.
        val linkType = ConversationStateStore.getLinkType(input.conversationId) ?: linkTypeState.value
        return linkCoordinator.getRemoteManager(linkType).sendPermissionRequest(
            conversationId = input.conversationId,
            agentId = input.agentId,
            callId = input.callId,
            choices = input.choices,
            messageId = input.messageId,
            uniqueId = input.uniqueId,
            timestamp = input.timestamp,
            timeoutMs = input.timeoutMs,
            resultJson = input.resultJson,
        )
    }

    class CompletionCallbacks(
        val onCompleted: (WsFrameDispatcher.CompletedFields) -> Unit,
        val onFailure: (WsFrameDispatcher.FieldCompletionFailure) -> Unit,
    )

    // --- Plugin / Skill selection ------------------------------------------

    fun observePluginSelection(linkType: RcLinkType, agentId: String): Flow<List<String>> =
        observePluginSelection(linkType = linkType, agentId = agentId, conversationId = null)

    fun removeAgent(linkType: RcLinkType, agentId: String) {
        /**
         * A blank agentId is ignored, and no pending note is set.
         */
        if (agentId.isBlank()) return
        linkCoordinator.getRemoteManager(linkType).setPendingNote(agentId)
    }
}
