package com.galnetra.work.session

import com.galnetra.work.feature.FeatureRefreshTrigger
import com.galnetra.work.feature.selection.AgentPluginBindingStore
import com.galnetra.work.feature.selection.LegacyPluginBindingMigration
import com.galnetra.work.feature.selection.PluginSelectionStore
import com.galnetra.work.home.AgentHomeSelector
import com.galnetra.work.home.AgentPriorityStore
import com.galnetra.work.link.AccioWorkLinkCoordinator
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.RemoteControlManager
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.websocket.WsMessage
import com.galnetra.work.sdk.aichat.store.RequestStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import unnamed.AgentCatalogState
import unnamed.AiChatLinkResolver
import unnamed.ComposePluginItem
import unnamed.ConversationStateStore
import unnamed.ModelVO
import unnamed.RequestOutcome
import unnamed.Skill

class AccioWorkSessionGateway {

    private val linkCoordinator = AccioWorkLinkCoordinator()
    private val sessionStore = AiChatLinkResolver
    private val lastAgentStore = LastAgentStore()
    private val pluginSelectionStore = PluginSelectionStore()
    private val agentPluginBindingStore = AgentPluginBindingStore()
    private val legacyBindingMigration = LegacyPluginBindingMigration(pluginSelectionStore)
    /**
     * The initial value is read once, when the gateway is constructed.
     */
    val linkTypeState: StateFlow<RcLinkType> = MutableStateFlow(linkCoordinator.getSelectedLinkType())

    class CompletionCallbacks(
        val onCompleted: (RequestOutcome.Completed) -> Unit,
        val onFailure: (RequestOutcome.Failure) -> Unit,
    )

    // ─── Agent catalog ────────────────────────────────────────────────────────

    suspend fun revalidateAgent(linkType: RcLinkType): Result<List<AgentVO>> =
        refreshAgentCatalog(linkType)

    /**
     * Returns the previously selected agent ID for [linkType].
     * Returns null when the link is not connected.
     */
    fun findLastAgentId(linkType: RcLinkType): String? {
        // Connectivity is checked first, so a disconnected link yields null even when a stored
        // agent id exists.
        if (!AccioWorkRuntime.instance.isLinkConnected(linkType)) return null
        return AgentPriorityStore.agentIdFor(linkType, getPcId(linkType))
    }

    suspend fun refreshForChatEntry(linkType: RcLinkType, agentId: String?) {
        executeFeatureTrigger(
            FeatureRefreshTrigger.CHAT_ENTRY,
            linkType = linkType,
            agentId = agentId,
            skipAgentWhenCached = true
        )
    }

    // ─── Sandbox ──────────────────────────────────────────────────────────────

    /**
     * Returns true when the VPS sandbox is currently active (ACTIVE status).
     */
    fun isSandboxActive(): Boolean =
        AccioWorkRuntime.instance.vpsStatusFlow.value == VpsSandboxStatus.ACTIVE

    // ─── Models ───────────────────────────────────────────────────────────────

    suspend fun revalidateModel(linkType: RcLinkType): Result<List<ModelVO>> =
        refreshModels(linkType)

    /**
     * Reads the last-selected agent snapshot for [linkType].
     */
    fun getLastAgentSnapshot(linkType: RcLinkType): LastAgentStore.Snapshot? =
        lastAgentStore.getLastAgent(linkType)

    fun getLinkStatus(linkType: RcLinkType): StateFlow<AgentCatalogState> =
        AccioWorkRuntime.instance.getLinkStatusFlow(linkType)

    // ─── Plugins ──────────────────────────────────────────────────────────────

    suspend fun revalidatePlugin(linkType: RcLinkType): Result<List<ComposePluginItem>> =
        refreshPlugins(linkType)

    // ─── Skills ───────────────────────────────────────────────────────────────

    suspend fun revalidateSkill(linkType: RcLinkType, agentId: String): Result<List<Skill>> =
        refreshSkills(linkType, agentId)

    suspend fun migratePluginDraftToConversation(
        linkType: RcLinkType,
        agentId: String,
        conversationId: String
    ): List<String> {
        // A connected link returns the referenced plugin ids as they are; only the disconnected
        // path copies the draft into the conversation.
        if (isConnected(linkType)) return getReferencedPluginIds(linkType, agentId)
        val pluginIds = loadPluginIds(linkType, agentId)
        // If either the agent scope or the conversation scope cannot be resolved, the loaded ids
        // are returned and no selection is recorded.
        val compositeAgentId = sessionStore.resolveStrictAgentScope(linkType, agentId)
            ?: return pluginIds
        val compositeConversationId = sessionStore.resolveConversationScope(linkType, conversationId)
            ?: return pluginIds
        val selectedIds = pluginSelectionStore.selectPlugins(
            compositeAgentId = compositeAgentId,
            compositeConversationId = compositeConversationId,
            originalIds = pluginIds,
        )
        // The display list is resolved against the catalog value at call time and is not
        // recomputed when the catalog changes later.
        return PluginSelectionStore.resolveDisplay(
            current = selectedIds,
            catalog = AccioWorkRuntime.instance.getAgentsFlowFor(linkType).value,
            agentId = agentId,
        )
    }

    /**
     * Picks the agent whose id is "accio", else whose agent type is "accio", else the
     * home selector's accio agent, else the first agent with a non-blank id.
     */
    fun selectDefaultAgent(agents: List<AgentVO>): AgentVO {
        // Blank ids are dropped before every rule, and first() throws NoSuchElementException when
        // no agent has a non-blank id, including an empty list.
        val valid = agents.filter { it.id.isNotBlank() }
        return valid.firstOrNull { it.id.equals("accio", ignoreCase = true) }
            ?: valid.firstOrNull { it.agentType.equals("accio", ignoreCase = true) }
            ?: valid.firstOrNull { AgentHomeSelector.isAccioAgent(it) }
            ?: valid.first()
    }

    fun disconnect(linkType: RcLinkType) {
        linkCoordinator.setSelectedLinkType(linkType)
    }

    // ─── Agent plugin bindings (reactive via flow) ─────────────────────────────
    fun observeAgentPluginBindings(linkType: RcLinkType, agentId: String): Flow<List<String>> = flow {
        // When no scope resolves, the flow emits one empty list and completes without observing
        // bindings.
        val compositeAgentId = sessionStore.resolveAgentScope(
            linkType = linkType,
            agentId = agentId,
            preferLocal = true,
        ) ?: run {
            emit(emptyList())
            return@flow
        }
        // Restore runs once per collection, before the binding flow is subscribed.
        agentPluginBindingStore.restore(compositeAgentId, agentId)
        // Bindings with no data fall back to the loaded plugin ids, and distinctUntilChanged drops
        // consecutive equal lists, such as the same fallback ids loaded twice.
        emitAll(
            agentPluginBindingStore.observe(compositeAgentId)
                .map { bindings -> bindings.data?.pluginIds ?: loadPluginIds(linkType, agentId) }
                .distinctUntilChanged()
        )
    }

    fun observePluginSelections(linkType: RcLinkType, agentId: String, conversationId: String): Flow<List<String>> =
        observePluginSelection(linkType, agentId, conversationId)

    fun observeAgents(linkType: RcLinkType): StateFlow<List<AgentVO>> =
        AccioWorkRuntime.instance.getAgentsFlowFor(linkType)

    /**
     * Routes to the RemoteControlManager for the conversation's stored linkType,
     * falling back to the selected linkType.
     */
    fun getManagerForRequest(requestId: String): RemoteControlManager {
        // A missing request, a request without a conversation, or a conversation with no stored
        // link type all fall back to linkTypeState.
        val linkType = RequestStore.findRequest(requestId)?.conversation
            ?.let { ConversationStateStore.getLinkType(it) }
        // The fallback reads linkTypeState at call time, not at construction.
        return linkCoordinator.getRemoteManager(linkType ?: linkTypeState.value)
    }

    // ─── Connector selection ──────────────────────────────────────────────────
    fun observeConnectorSelectionChanges(linkType: RcLinkType): Flow<String> {
        // Messages without a conversation id are dropped; repeated ids are emitted once per
        // message, not collapsed.
        val messageFlow: SharedFlow<WsMessage> = linkCoordinator.getRemoteManager(linkType).messageFlow
        return messageFlow
            .map { message -> message.conversationId }
            .filterNotNull()
    }

    /**
     * sendText, submitAnswers and submitConfirmation share this routing and return the manager's
     * result unchanged.
     */
    fun sendText(requestId: String, text: String, cancelled: Boolean): Boolean =
        getManagerForRequest(requestId).sendChatMessage(requestId, text, cancelled)

    fun submitAnswers(
        requestId: String,
        answers: Map<String, Any>,
        cancelled: Boolean,
        mode: String,
        annotations: Map<String, Any>?
    ): Boolean = getManagerForRequest(requestId).submitAnswers(requestId, answers, cancelled, mode, annotations)

    fun submitConfirmation(
        requestId: String,
        confirmed: Boolean,
        finalParams: Map<String, Any>?,
        cancelled: Boolean
    ): Boolean = getManagerForRequest(requestId).sendRequestResponse(requestId, confirmed, finalParams, cancelled)

    fun deleteConversation(linkType: RcLinkType, conversationId: String): Boolean {
        // The link type is stored before unsubscribing, so later lookups for this conversation
        // resolve to linkType.
        ConversationStateStore.setLinkType(conversationId, linkType)
        return linkCoordinator.getRemoteManager(linkType).cmdUnsubscribeConversation(conversationId)
    }
}
