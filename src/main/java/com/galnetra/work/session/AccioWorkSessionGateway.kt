/*
 * Routes chat, conversation, agent, plugin and sourcing operations from callers to the
 * RemoteControlManager of a PC or VPS link, through the link coordinator, the feature coordinator
 * and the plugin stores. Most commands await ensureCommandReady, then call context.manager and
 * either pass its Result through or return the readiness failure. Plugin ids follow two paths
 * keyed on isConnected: agent-enabled links read agentPluginBindingStore under a resolved agent
 * scope, and other links read pluginSelectionStore under strict agent or conversation scopes. Many
 * operations capture the space epoch, scope key, connection epoch or target device before
 * suspending, then fail if any of them moved.
 */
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
import com.galnetra.work.home.AgentPriorityStore
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.galnetra.work.sdk.aichat.remote.workspace.PreparedPreview
import com.alibaba.fastjson.JSON
import unnamed.AgentCatalogState
import unnamed.ConversationStateStore
import unnamed.CreateConversationInput
import unnamed.CreateConversationResult
import unnamed.FilePreviewInput
import unnamed.LinkReadinessState
import unnamed.Skill
import unnamed.WsFrameDispatcher
import com.galnetra.work.home.AgentHomeSelector
import unnamed.AgentConfigChecker
import unnamed.AgentFilter
import unnamed.AgentResolution
import com.galnetra.work.feature.FeatureRefreshTrigger
import com.galnetra.work.feature.RefreshableFeature
import com.galnetra.work.sdk.aichat.remote.model.AgentPluginBindings
import unnamed.FeatureRefreshSelector
import android.util.Log
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import unnamed.ConversationListInput
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.websocket.WsMessage
import com.galnetra.work.sdk.aichat.store.RequestStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import unnamed.ModelVO
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import unnamed.PermissionResultInput
import android.alibaba.member.base.MemberInterface
import com.galnetra.work.feature.FeatureSource
import java.util.Collections
import java.util.Objects
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.flatMapLatest
import unnamed.AppSpaceManager
import unnamed.SourcingFindSimilarInput
import com.galnetra.work.sdk.aichat.history.ConversationHistoryCache
import com.galnetra.work.sdk.aichat.remote.model.PcCapability
import com.alibaba.fastjson.JSONObject
import unnamed.SourcingSearchPageInput

/**
 * Apart from the injected coordinators and stores, the state used here is the client-id callback
 * map and the set of link types whose manager listeners are installed; every scope and epoch read
 * goes through the resolver passed as featureScopeResolver.
 */
class AccioWorkSessionGateway(
    private val linkCoordinator: AccioWorkLinkCoordinator,
    private val featureCoordinator: AccioWorkFeatureCoordinator,
    featureScopeResolver: AiChatLinkResolver,
    internal val pluginSelectionStore: PluginSelectionStore,
    private val agentPluginBindingStore: AgentPluginBindingStore,
    internal val legacyPluginBindingMigration: LegacyPluginBindingMigration,
    private val lastAgentStore: LastAgentStore,
) {
    /**
     * Every currentSpaceEpoch read and every agent, strict agent, conversation and display scope
     * lookup in this class goes through this alias; the scope cache keys it yields key both plugin
     * stores.
     */
    internal val sessionStore = featureScopeResolver

    /**
     * Captured once at construction from the coordinator's selected link type flow, the same
     * source linkTypeState reads; getManagerForRequest and dispatchRemoteInput fall back to
     * linkTypeState's value.
     */
    val selectedLinkTypeState: StateFlow<RcLinkType> = linkCoordinator.selectedLinkTypeFlow

    /**
     * Consulted first by supportsFieldCompletion: when fieldCompletionEnabled is false, no link
     * type supports field completion, whatever the PC version.
     */
    private val chatFieldCompletionFlags: ChatFieldCompletionFlags = RemoteControlConfig()
    /**
     * Maps client id to callbacks. registerClientListener, getCallbacksForClient, removeClient and
     * the manager listeners installed by registerCallbacks touch it only inside
     * synchronized(callbacksByRequest). mutableMapOf keeps insertion order, which
     * getCallbacksForClient relies on for its fallback.
     */
    private val callbacksByRequest = mutableMapOf<String, CompletionCallbacks>()
    private val supportedRequestPlugins = mutableSetOf<RcLinkType>()

    /** 连接 VPS */
    fun connectVpsLink(reason: LinkReason) {
        linkCoordinator.connectVps(reason)
    }

    /**
     * Reads key from the accio_work_agent_config namespace with an empty-string default. A missing
     * key therefore yields an empty string, while any exception thrown by the config SDK yields
     * null; filterPluginsForAgent passes either value on to AgentPluginFilter.
     */
    private fun readOrangeConfig(key: String): String? {
        return runCatching {
            OrangeConfig.getInstance().getConfig("accio_work_agent_config", key, "")
        }.getOrNull()
    }

    /**
     * True only while the token is still active, the runtime's current space matches spaceState in
     * account id, space and sequence, and the manager still targets the device id captured in
     * linkContext. getConversationDetail evaluates it before and after its request, so any switch
     * during the await turns into a failure.
     */
    internal fun isLinkStateCurrent(
        token: WorkLifecycleToken,
        spaceState: AppSpaceState,
        linkContext: LinkContext,
    ): Boolean {
        val currentSpace = AccioWorkRuntime.sessionStateFlow.value
        return AccioWorkServices.accountSession.isTokenActive(token)
            && currentSpace.accountId == spaceState.accountId
            && currentSpace.space == spaceState.space
            && currentSpace.sequence == spaceState.sequence
            && linkContext.manager.getTargetDeviceId() == linkContext.targetDeviceId
    }

    /**
     * Compares the display plugin scope key now with the one sendChat captured before binding. If
     * the space epoch moved, the current key counts as null, so the check passes only when the
     * captured key was null too. E.g. captured "k1", same epoch, scope now "k2": check throws
     * IllegalStateException and the message is not sent.
     */
    private fun checkPluginScopeBeforeSend(
        spaceEpoch: Long,
        input: SendChatInput,
        expectedCacheKey: String?,
    ) {
        val currentCacheKey = if (spaceEpoch == sessionStore.currentSpaceEpoch()) {
            sessionStore.resolveDisplayFeatureScope(input.linkType, FeatureKind.PLUGIN)?.cacheKey
        } else {
            null
        }
        check(currentCacheKey == expectedCacheKey) { "Plugin binding scope changed before sending" }
    }

    /**
     * Serves as the checkCurrent closure of executePluginBinding. While connectionEpoch is still
     * unset, it resolves the agent scope with forDisplay true and compares only the space epoch
     * and scope key. Once the WS link is ready and the Ref holders are filled, it resolves with
     * forDisplay false and also requires the manager's connection epoch and target device to be
     * unchanged.
     */
    private fun verifyPluginBindingScope(
        spaceEpoch: Long,
        linkType: RcLinkType,
        agentId: String,
        expectedConnectionEpoch: Ref.ObjectRef<Long?>,
        expectedScope: FeatureCacheKey,
        manager: RemoteControlManager,
        expectedDeviceId: Ref.ObjectRef<String?>,
    ) {
        val scopeUnchanged = spaceEpoch == sessionStore.currentSpaceEpoch() &&
            sessionStore.resolveAgentScope(linkType, agentId, expectedConnectionEpoch.element == null)?.cacheKey ==
            expectedScope.cacheKey
        // 未记录连接代次时只校验作用域；否则连接代次与目标设备也须一致
        val connectionEpoch = expectedConnectionEpoch.element
        // check throws IllegalStateException. setPluginBinding and refreshPluginBindings turn it
        // into a failed Result through runCatching, while ensurePluginBindings rethrows it via
        // getOrThrow.
        check(
            scopeUnchanged &&
                (connectionEpoch == null ||
                    (connectionEpoch == manager.getConnectionEpoch() &&
                        expectedDeviceId.element == manager.getTargetDeviceId()))
        ) { "Plugin binding scope changed" }
    }

    private fun handleCompleted(ack: CompletedFields) {
        val callbacks = getCallbacksForClient(ack.clientId)
        callbacks?.onCompleted?.invoke(ack)
    }

    private fun handleFailed(failure: FieldCompletionFailure) {
        val callbacks = getCallbacksForClient(failure.clientId)
        callbacks?.onFailure?.invoke(failure)
    }

    /**
     * On an agent-enabled link with an agent, bound ids come from the binding store under the
     * agent's display scope; when no scope or no bindings exist, the agent's catalog pluginIds
     * plus requiredPluginIds are used instead. With a null agent, every agent-derived argument is
     * null and the bound list is empty. Deny and hidden rules are read from remote config on each
     * call.
     */
    fun filterPluginsForAgent(
        linkType: RcLinkType,
        agent: AgentVO?,
        plugins: List<ComposePluginItem>,
    ): List<ComposePluginItem> {
        val wsPluginIds = agent?.takeIf { isConnected(linkType) }?.let { currentAgent ->
            sessionStore.resolveAgentScope(
                linkType = linkType,
                agentId = currentAgent.id,
                forDisplay = true,
            )?.let { agentPluginBindingStore.findBindings(it)?.pluginIds }
        }
        // An empty but present binding list is kept, so an agent-enabled link with zero bindings
        // filters against no bound ids rather than falling back to the catalog lists.
        val applicablePluginIds = if (wsPluginIds != null) {
            wsPluginIds
        } else {
            // orEmpty on both sides keeps the sum defined when the agent or either list is null;
            // an id present in both lists appears twice.
            agent?.pluginIds.orEmpty() + agent?.requiredPluginIds.orEmpty()
        }
        return AgentPluginFilter.filterPlugins(
            plugins = plugins,
            agentType = AgentPluginFilter.resolvePluginId(
                agentType = agent?.agentType,
                packageCode = agent?.packageCode,
                sourcePluginId = agent?.sourcePluginId,
            ),
            boundPluginIds = applicablePluginIds,
            configuredValue = readOrangeConfig("mobile_agent_plugin_denylist"),
            hiddenConfiguredValue = readOrangeConfig("mobile_agent_plugin_hidden_rules"),
            hiddenEnabled = !AgentPluginFilter.isDisabledFlag(
                readOrangeConfig("mobile_agent_plugin_hidden_enabled"),
            ),
        )
    }

    /**
     * Captures the execution key before waiting for command readiness and compares it afterwards.
     * A change in account, space, PC target or gateway host during the wait returns a failure
     * instead of sending the selection to a different environment. A readiness failure is returned
     * unchanged.
     */
    suspend fun updateConversationConnectorSelection(
        linkType: RcLinkType,
        conversationId: String,
        connectorSelection: ConnectorSelection,
    ): Result<RemoteCommandResponse> {
        val execution = buildExecutionKey(linkType)
        val linkContext = ensureCommandReady(linkType, LinkReason.UNKNOWN)
            .getOrElse { return Result.failure(it) }
        return if (execution != buildExecutionKey(linkType)) {
            Result.failure(IllegalStateException("Execution environment changed during account selection update"))
        } else {
            linkContext.manager.updateConversationConnectorSelection(
                conversationId = conversationId,
                selection = connectorSelection,
            )
        }
    }

    /** 执行环境标识，用于发送命令前确认环境未变化。 */
    fun buildExecutionKey(linkType: RcLinkType): String {
        // Joins the agent-less cacheKey, the PC target id and the gateway host with '|'. For a VPS
        // link with no target, getPcId is null and StringBuilder appends the text "null", e.g.
        // "m1|VPS|vps|s1||null|" followed by the host, so the key still compares consistently.
        return buildString {
            append(cacheKey(linkType, null))
            append('|')
            append(getPcId(linkType))
            append('|')
            append(WsUrlBuilder.getGatewayHost())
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
        // Readiness is awaited with reason UNKNOWN; its failure is returned without calling the
        // manager, otherwise the manager's own Result is returned.
        val linkContext = ensureCommandReady(linkType, LinkReason.UNKNOWN)
            .getOrElse { return Result.failure(it) }
        val manager = linkContext.manager
        return manager.updateConversationModel(conversationId, sessionModel, sessionModelDisplayName)
    }

    /**
     * A blank conversation id throws IllegalArgumentException before anything else. On an
     * agent-enabled link the conversation is ignored and the agent's bound ids come back. Offline,
     * the conversation's stored selection, or the collected referenced ids when nothing is stored,
     * is merged with the agent's required ids; without a conversation scope the referenced ids
     * return unmerged.
     */
    fun getConversationPluginIds(
        linkType: RcLinkType,
        agentId: String,
        conversationId: String,
    ): List<String> {
        require(conversationId.isNotBlank()) { "conversationId must not be blank" }
        if (isConnected(linkType)) {
            return loadPluginIds(linkType, agentId)
        }
        val defaultPluginIds = getReferencedPluginIds(linkType, agentId)
        val scope = sessionStore.resolveConversationScope(linkType, conversationId) ?: return defaultPluginIds
        val selectedPluginIds = pluginSelectionStore.readPluginIds(scope) ?: defaultPluginIds
        return PluginSelectionStore.mergeWithRequired(
            selectedPluginIds,
            getRequiredPluginIdsForAgent(linkType, agentId),
        )
    }


    private val pendingCallbacks: MutableMap<String, CompletionCallbacks> = mutableMapOf()
    private val trackedLinkTypes: MutableSet<RcLinkType> = mutableSetOf()

    class CompletionCallbacks(
        val onCompleted: (WsFrameDispatcher.CompletedFields) -> Unit,
        val onFailure: (WsFrameDispatcher.FieldCompletionFailure) -> Unit
    )

    /**
     * prefetchPlugins, prefetchSkills and the revalidate functions are plain aliases of the
     * feature coordinator refreshes, with no readiness wait of their own.
     */
    suspend fun prefetchPlugins(linkType: RcLinkType): Result<List<ComposePluginItem>> =
        refreshPlugins(linkType)

    /**
     * runCatching turns a manager failure (via getOrThrow), a serialization error or a missing id
     * into a failed Result. The response's result object is serialized and parsed again with
     * fastjson to get a JSONObject whatever its runtime type. No result or no id throws
     * ConversationCreateException carrying the whole response.
     */
    suspend fun createConversation(input: CreateConversationInput): Result<CreateConversationResult> {
        return runCatching {
            val remoteManager = linkCoordinator.getRemoteManager(input.linkType)
            // conversationOptionId is trimmed, and a blank value is sent as null.
            val response = remoteManager.createConversation(
                agentId = input.agentId,
                name = input.name,
                sessionModel = input.sessionModel,
                sessionModelDisplayName = input.sessionModelDisplayName,
                path = input.path,
                conversationOptionId = input.conversationOptionId?.trim()?.takeIf { it.isNotEmpty() }
            ).getOrThrow()
            val rawConversation = response.data
                ?.result
                ?.let { JSON.toJSONString(it) }
                ?.let { JSON.parseObject(it) }
            // getString converts a non-string id, such as a number, to its text, so only an absent
            // or null id is rejected.
            val conversationId = rawConversation?.getString("id")
            if (rawConversation == null || conversationId == null) {
                throw ConversationCreateException(response)
            }

            // Recorded before returning, so later lookups by conversation (getManagerForRequest,
            // dispatchRemoteInput) route to this link rather than to the selected one.
            ConversationStateStore.setLinkType(conversationId, input.linkType)
            CreateConversationResult(
                conversationId = conversationId,
                rawConversation = rawConversation,
                response = response
            )
        }
    }

    suspend fun prefetchSkills(linkType: RcLinkType, agentId: String): Result<List<Skill>> =
        refreshSkills(linkType, agentId)


    /**
     * Waits for command readiness with reason FILE_PREVIEW and returns its failure unchanged;
     * 60_000L is passed as the manager call's final argument.
     */
    suspend fun preparePreview(input: FilePreviewInput): Result<PreparedPreview> {
        val linkContext = ensureCommandReady(input.linkType, LinkReason.FILE_PREVIEW)
            .getOrElse { return Result.failure(it) }
        return linkContext
            .manager
            .preparePreview(input.conversationId, input.fileName, input.root, input.path, 60_000L)
    }

    /**
     * Calls the manager directly, with no readiness wait or environment check.
     */
    suspend fun downloadPreviewBytes(linkType: RcLinkType, downloadUrl: String): Result<ByteArray> {
        return linkCoordinator.getRemoteManager(linkType).downloadPreviewBytes(downloadUrl)
    }

    /**
     * The manager's non-blank pending agent id wins; otherwise the last saved agent's id for the
     * link is used, else null.
     */
    fun resolveAgentId(linkType: RcLinkType): String? {
        return getStoredAgentId(linkType) ?: lastAgentStore.getLastAgent(linkType)?.id
    }

    /**
     * scope is the priority-store key that sendChat captured from findLastAgentId before sending.
     * Comparing it with the key now means a link that dropped (key null) or switched target device
     * between capture and success skips the promotion. Without an app context nothing is stored.
     */
    fun rememberSelectedAgent(linkType: RcLinkType, scope: String?, agentId: String) {
        // Only promote the agent when it belongs to the scope currently tracked for this link.
        if (scope == null || agentId.isBlank() || scope != findLastAgentId(linkType)) return
        AccioWorkRuntime.instance.appContext()?.let { context ->
            AgentPriorityStore.getInstance(context).promoteQueryAgent(scope, agentId)
        }
    }

    /** The remote session the link's manager is connected with; null before it has one. */
    fun sessionIdFor(linkType: RcLinkType): String? =
        linkCoordinator.getRemoteManager(linkType).getConnectionKey()

    /** Picks the route's PC device without a user-initiated reconnect; a non-numeric id picks nothing. */
    fun selectDevice(linkType: RcLinkType, deviceId: String) {
        val id = deviceId.toLongOrNull() ?: return
        AccioWorkRuntime.instance.selectDevice(id, userInitiatedPcConnection = false)
    }

    /**
     * Reports the manager's isAgentEnabled, not socket state. The plugin and conversation-key
     * branches in this class switch on it, while repairPcLinkOnForeground uses the manager's
     * isConnected instead.
     */
    fun isConnected(linkType: RcLinkType): Boolean {
        return linkCoordinator.getRemoteManager(linkType).isAgentEnabled()
    }

    fun getLinkStatus(linkType: RcLinkType): LinkReadinessState = linkCoordinator.getLinkState(linkType)

    /**
     * Empty string when no device is selected or the device has no version.
     */
    fun getPcVersion(): String {
        val device: RcPcDevice? = AccioWorkRuntime.instance.deviceState.value
        return device?.pcVersion ?: ""
    }

    suspend fun refreshAgentCatalog(linkType: RcLinkType): Result<List<AgentVO>> {
        return featureCoordinator.refreshAgentCatalog(linkType)
    }

    /**
     * Always refreshes the VPS catalog authoritatively, with a predicate that accepts everything.
     * Returns null when no refresh was attempted, and also when the resulting state is not a
     * complete snapshot labelled "command", so callers only ever receive a catalog produced by the
     * command path.
     */
    suspend fun refreshAttributedAgentCatalog(): AgentCatalogState? {
        val attempted = featureCoordinator.refreshAgentCatalogAuthoritatively(RcLinkType.VPS) { true }
        if (!attempted) return null
        val state = AccioWorkRuntime.instance.agentCatalogStateFor(RcLinkType.VPS).value
        return state.takeIf { it.isCompleteSnapshot && it.sourceLabel == "command" }
    }



    /**
     * Waits for command readiness first; a failure there is rethrown into the Result. With no
     * current agent but a requested type, it forces an authoritative refresh and picks by type.
     * Otherwise it resolves from the current, pending, last or default agent, and refreshes the
     * catalog only when that finds nothing.
     */
    suspend fun ensureAgentId(
        linkType: RcLinkType,
        currentAgentId: String?,
        requestedAgentType: String?
    ): Result<AgentResolution> {
        return runCatching {
            val ready = ensureCommandReady(linkType, LinkReason.AGENT_LIST)
                .getOrThrow()
            // A whitespace-only type counts as absent, which sends the call down the
            // resolveCurrentAgent branch.
            val initialAgentType = requestedAgentType
                ?.let { raw -> raw.trim().toString().takeIf { it.isNotEmpty() } }
            if (currentAgentId.isNullOrBlank() && initialAgentType != null) {
                val startEpoch = sessionStore.currentSpaceEpoch()
                val refreshed = featureCoordinator.refreshAgentCatalogAuthoritatively(linkType) { true }
                // The refreshed catalog counts only when the refresh ran and neither the target
                // device nor the space epoch moved during it; otherwise AgentUnavailableException
                // is thrown and returned as a failure.
                if (refreshed &&
                    ready.targetDeviceId == ready.manager.getTargetDeviceId() &&
                    startEpoch == sessionStore.currentSpaceEpoch()
                ) {
                    val state = AccioWorkRuntime.instance.agentCatalogStateFor(linkType).value
                    // A catalog that is partial or not labelled "command" is rejected even after a
                    // successful refresh.
                    if (!state.isCompleteSnapshot || state.sourceLabel != "command") {
                        throw AgentUnavailableException(linkType)
                    }
                    // Exact, case-sensitive match on the trimmed agentType: a request "accio"
                    // matches an agent type "accio " but not "Accio".
                    val refreshed = state.allAgents.filter { agent ->
                        agent.agentType?.let { it.trim().toString() } == initialAgentType
                    }
                    // Only an "accio" request with no exact type match widens to the agents the
                    // home selector treats as accio; any other empty match leaves the list empty
                    // and ends in AgentUnavailableException.
                    val nextAgentList = if (
                        initialAgentType == "accio" &&
                        refreshed.isEmpty()
                    ) {
                        state.allAgents.filter { agent ->
                            AgentHomeSelector.isAccioAgent(agent)
                        }
                    } else {
                        refreshed
                    }
                    // Only the first candidate is considered; it must be usable on this link.
                    nextAgentList.firstOrNull()?.takeIf { agent ->
                        !agent.id.isBlank() &&
                            agent.status != "uninstalled" &&
                            !AgentFilter.isExcludedAgent(agent) &&
                            (linkType != RcLinkType.VPS ||
                                !AgentConfigChecker.isMobileUnavailable(agent))
                    }?.let { agent ->
                        AgentResolution(agentId = agent.id, agent = agent)
                    } ?: throw AgentUnavailableException(linkType)
                } else {
                    throw AgentUnavailableException(linkType)
                }
            } else {
                // resolveCurrentAgent returns a resolution whenever a current or pending id
                // exists, even one missing from the catalog. The refresh below therefore runs only
                // when no id is known and the cached catalog yields none.
                resolveCurrentAgent(
                    linkType,
                    currentAgentId
                ) ?: run {
                    // A refresh failure is rethrown into the Result. An empty refreshed list makes
                    // selectDefaultAgent throw NoSuchElementException, which runCatching also
                    // returns as a failure.
                    val list = featureCoordinator.refreshAgentCatalog(linkType).getOrThrow()
                    val agent = selectDefaultAgent(list)
                    val selectedId = agent?.id?.takeUnless { it.isBlank() }
                    if (agent == null || selectedId == null) {
                        throw AgentUnavailableException(linkType)
                    }
                    // The choice is stored as the manager's pending agent, so the next
                    // resolveCurrentAgent or resolveAgentId call returns it first.
                    ready.manager.setPendingAgentId(selectedId)
                    AgentResolution(agentId = selectedId, agent = agent)
                }
            }
        }
    }

    suspend fun refreshModels(linkType: RcLinkType): Result<List<ModelVO>> {
        return featureCoordinator.refreshModels(linkType)
    }

    /**
     * Only flushes refreshes already pending in the feature coordinator; it requests nothing
     * itself.
     */
    suspend fun refreshFeatures() {
        featureCoordinator.flushPendingRefresh()
    }

    /**
     * Readiness gate shared by the command methods, defaulting to reason UNKNOWN. Callers either
     * return its failure directly or rethrow it via getOrThrow inside runCatching.
     */
    suspend fun ensureCommandReady(
        linkType: RcLinkType,
        reason: LinkReason = LinkReason.UNKNOWN
    ): Result<LinkContext> {
        return linkCoordinator.ensureCommandReady(
            linkType = linkType,
            reason = reason
        )
    }

    /**
     * Runs under executePluginBinding's scope and connection checks. When migrating, or with no
     * conversation, the bindings carry the locally bound ids; otherwise the server's chat plugin
     * bindings for the conversation pass through legacy migration. A missing manager or any error
     * on that remote path falls back to getPluginIds, as does a null result; scope errors become a
     * failed Result.
     */
    suspend fun refreshPluginBindings(
        linkType: RcLinkType,
        agentId: String,
        conversationId: String?,
        migrateLegacySelection: Boolean
    ): Result<List<String>> {
        return runCatching {
            executePluginBinding(linkType, agentId) { _, _ ->
                AgentPluginBindings(agentId, if (migrateLegacySelection || conversationId.isNullOrBlank()) {
                    loadPluginIds(linkType, agentId)
                } else {
                    // Readiness here uses reason PAGE_OPEN and getOrNull, so a readiness failure
                    // falls back to getPluginIds instead of failing the whole refresh.
                    ensureCommandReady(linkType, LinkReason.PAGE_OPEN)
                        .getOrNull()
                        ?.manager
                        ?.let { rcSdkManager ->
                            runCatching {
                                val snapshot = com.galnetra.work.session.AccioWorkPluginSkillSessionApi
                                    .listChatPluginBindings(rcSdkManager, agentId, conversationId)
                                legacyPluginBindingMigration.migratePluginIds(
                                    linkType = linkType,
                                    agentId = agentId,
                                    rcSdkManager = rcSdkManager,
                                    remotePluginIds = snapshot.pluginIds
                                )
                            }.getOrElse { getPluginIds(linkType, agentId) }
                        }
                        ?: getPluginIds(linkType, agentId)
                }, null, null)
            }?.pluginIds ?: getPluginIds(linkType, agentId)
        }
    }

    /**
     * Captures the space epoch and display agent scope first. Offline, it just overwrites the
     * strict-scope selection via savePluginIds. Agent-enabled, it binds each distinct id that
     * loadPluginIds does not already report, one call at a time; a binding failure is rethrown by
     * getOrThrow and stops the loop. E.g. [a, b, a] with a already bound issues one call, for b.
     */
    suspend fun ensurePluginBindings(
        linkType: RcLinkType,
        agentId: String,
        pluginIds: List<String>
    ): List<String> {
        val expectedEpoch = sessionStore.currentSpaceEpoch()
        val scopeKey = sessionStore.resolveAgentScope(linkType, agentId, true)?.cacheKey
        if (!isConnected(linkType)) {
            return savePluginIds(linkType, agentId, pluginIds)
        }
        pluginIds.distinct().forEach { pluginId ->
            // Abort if the space or the agent's scope changed while binding.
            if (expectedEpoch != sessionStore.currentSpaceEpoch() ||
                sessionStore.resolveAgentScope(linkType, agentId, true)?.cacheKey != scopeKey
            ) {
                throw IllegalStateException("Plugin binding scope changed")
            }
            // Re-read on each iteration, so an id bound by an earlier iteration, or by another
            // caller meanwhile, is not bound again.
            if (loadPluginIds(linkType, agentId).contains(pluginId)) {
                return@forEach
            }
            setPluginBinding(linkType, agentId, pluginId, true).getOrThrow()
        }
        // A last epoch check catches a space change during the final binding call, which the
        // per-item check cannot see.
        if (expectedEpoch != sessionStore.currentSpaceEpoch()) {
            throw IllegalStateException("Plugin binding scope changed")
        }
        // Returns getPluginIds, which on an agent-enabled link reads the same binding store the
        // loop consulted.
        return getPluginIds(linkType, agentId)
    }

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

    /** The plugin ids the conversation references, as the link's manager lists them. */
    private suspend fun loadReferencedPluginIds(
        linkType: RcLinkType,
        agentId: String,
        conversationId: String,
    ): Result<List<String>> = runCatching {
        // Readiness uses the default reason UNKNOWN; its failure and any exception from the fetch
        // both come back as a failed Result.
        val manager = ensureCommandReady(linkType).getOrThrow().manager
        ReferencedPluginIdsFetch(manager, agentId, conversationId)()
    }

    /**
     * Parameter order differs: conversationId comes before agentId here but after it in
     * loadReferencedPluginIds, so the call below reorders them.
     */
    suspend fun refreshReferencedPluginIds(
        linkType: RcLinkType,
        conversationId: String,
        agentId: String,
    ): Result<List<String>> = loadReferencedPluginIds(
        linkType, agentId, conversationId,
    )

    /**
     * Asks FeatureRefreshSelector which features the trigger covers, given whether an agent id is
     * present. It then refreshes agent, model, plugin and skill in that order, each awaited before
     * the next. The returned Results are discarded, so a failed refresh does not stop the later
     * ones unless it throws.
     */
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
            // Chat entry passes true, so the agent catalog is only ensured when the observed list
            // is empty. Bootstrap passes false and always refreshes it.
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
        // Skills need an agent, so SKILL is skipped whenever no non-blank agent id was given, even
        // if the selector lists it.
        if (features.contains(RefreshableFeature.SKILL) && resolvedAgentId != null) {
            refreshSkills(linkType, resolvedAgentId)
        }
    }

    /**
     * This overload only restores the coordinator's selected link type; resetLink(linkType)
     * instead clears that link's pending and last agent.
     */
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
    ): AgentPluginBindings? {
        // Throws IllegalStateException via error when no display agent scope resolves, before any
        // link work starts. The manager and space epoch are captured now and compared later by
        // checkCurrent.
        val scope = sessionStore.resolveAgentScope(
            linkType,
            agentId,
            true,
        ) ?: error("Plugin binding scope is unavailable")
        val manager = linkCoordinator.getRemoteManager(linkType)
        val spaceEpoch = sessionStore.currentSpaceEpoch()
        // The Ref holders let the checkCurrent lambda see values set later inside the execute
        // block; while they are still null, verifyPluginBindingScope skips the connection and
        // device comparison.
        val connectionEpoch = Ref.ObjectRef<Long?>()
        val targetDeviceId = Ref.ObjectRef<String?>()
        val checkCurrent = {
            verifyPluginBindingScope(
                spaceEpoch, linkType, agentId,
                connectionEpoch, scope, manager, targetDeviceId,
            )
        }
        // The same check closure is handed to the store's execute and to request, so both can
        // re-verify after their own suspensions; the store's possibly null result is returned as
        // is.
        return agentPluginBindingStore.execute(scope, checkCurrent) {
            // A WS readiness failure is rethrown here, aborting before any request is sent.
            linkCoordinator.ensureWsReady(linkType, LinkReason.UNKNOWN).getOrThrow()
            connectionEpoch.element = manager.getConnectionEpoch()
            targetDeviceId.element = manager.getTargetDeviceId()
            // Checked right after recording, because the WS wait may have suspended across a space
            // or scope change.
            checkCurrent()
            request(manager, checkCurrent)
        }
    }

    /**
     * Blank client ids are ignored, and a later registration for the same id replaces the earlier
     * pair. The manager listeners for the link are installed on first use, inside the same lock.
     * They remove the entry when they fire, so each registered pair runs at most once through
     * them.
     */
    fun registerClientListener(
        linkType: RcLinkType,
        clientId: String,
        listener: (WsFrameDispatcher.CompletedFields) -> Unit,
        onFailure: (WsFrameDispatcher.FieldCompletionFailure) -> Unit,
    ) {
        if (clientId.isBlank()) return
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

    /**
     * Serves as the default selection on the offline paths (getPluginIds,
     * getConversationPluginIds, the legacy observers) and decides which plugins buildRequestParams
     * marks as default.
     */
    fun getReferencedPluginIds(linkType: RcLinkType, agentId: String): List<String> {
        return AccioWorkRuntime.collectPluginIds(linkType, agentId)
    }


    /** 一次请求的完成与失败回调。 */
    /**
     * APP_FOREGROUND 时修复 PC 链路：PC 链路未连接、且设备在权威清单中在线并已配对时，
     * 重新发起 PC 连接；否则只刷新前台设备缓存。
     */
    suspend fun repairPcLinkOnForeground() {
        // Only the PC link is repaired. The device id comes from the current device state, else
        // the status snapshot, each only when positive; with neither, nothing happens. A manager
        // that reports connected, or whose state is Connected to that same device, also ends the
        // repair before any catalog request.
        val linkType = RcLinkType.PC
        val currentManager = linkCoordinator.getRemoteManager(linkType)
        if (currentManager.isConnected()) return
        val deviceId = AccioWorkRuntime.deviceState.value?.deviceId?.takeIf { it > 0L }
            ?: AccioWorkRuntime.statusFlow.value?.snapshotDeviceId?.takeIf { it > 0L }
            ?: return
        val current = linkCoordinator.getRemoteManager(linkType)
        if (current.getConnectionState().value is WsConnectionState.Connected &&
            current.getTargetDeviceId() == deviceId.toString()
        ) {
            return
        }
        // The device catalog refresh is awaited; a reconnect needs the device to appear in an
        // authoritative snapshot as both online and paired.
        val snapshot = featureCoordinator.refreshDeviceCatalog("APP_FOREGROUND")
        val target = snapshot.items?.firstOrNull { it.deviceId == deviceId }
        if (!snapshot.isAuthoritative() || target == null || !target.online || !target.paired) {
            // 权威已知离线/不可配对时只清环境缓存，不触发 WS 重新拉起。
            AccioWorkRuntime.updateForegroundDevice(if (snapshot.isAuthoritative()) target else null)
            return
        }
        // The connect job is joined, so the log line and onAppForeground's later refresh flush run
        // after the connect request completes.
        AccioWorkRuntime.connectToDevice(deviceId, false, false, false).join()
        Log.i(
            "AccioWork-SessionGw",
            "[WS_LIFECYCLE] foreground_pc_repair_connect_requested deviceId=$deviceId " +
                "ws=${current.getConnectionState().value}"
        )
    }

    /**
     * 获取会话数量按 agent 分组统计。
     */
    suspend fun getConversationCountByAgent(linkType: RcLinkType, groupBy: String?): Result<RemoteCommandResponse> {
        // Waits for readiness with reason CONVERSATION_LIST. Counts only conversations of type
        // "dm", excluding those from "im", and passes groupBy through even when null.
        val linkContext = ensureCommandReady(linkType, LinkReason.CONVERSATION_LIST).getOrElse {
            return Result.failure(it)
        }
        return linkContext.manager.getConversationCountByAgent(
            type = "dm",
            excludeFrom = "im",
            groupBy = groupBy
        )
    }

    /**
     * 读取 agent 所需插件 ID。
     */
    fun getRequiredPluginIdsForAgent(linkType: RcLinkType, agentId: String): List<String> {
        // Reads the runtime's cached agent list with no refresh; an agent missing from it has no
        // required ids.
        val runtime = AccioWorkRuntime.getAgentsFlowFor(linkType).value.find { it.id == agentId }
        return runtime?.requiredPluginIds.orEmpty()
    }

    /**
     * 重置指定账户的会话与链路上下文。
     */
    fun resetForAccount(accountId: String?) {
        // Clears the account's last-agent entries before the coordinator's link state for it; a
        // null account id is passed to both as is.
        lastAgentStore.clearForAccount(accountId)
        linkCoordinator.clearAccountLink(accountId)
    }

    /**
     * Awaits the current account first and returns its failure. The link type is recorded before
     * the WS wait, so routing by conversation already points at this link even if loading later
     * fails.
     */
    suspend fun getConversationDetail(
        linkType: RcLinkType,
        conversationId: String
    ): Result<RemoteCommandResponse> {
        val account = AccioWorkServices.accountSession.awaitCurrentAccount().getOrElse {
            return Result.failure(it)
        }

        // 1) 入口快照
        ConversationStateStore.setLinkType(conversationId, linkType)
        // Kept only when it belongs to this account and the state is ready; otherwise the space
        // comparison below is skipped and only isLinkStateCurrent guards the load.
        val entrySnapshot = AccioWorkRuntime.sessionStateFlow.value
            .takeIf { it.accountId == account.accountIdOrNull && it.isReady }

        // 2) 确保 WS 准备好
        val linkContext = ensureWsReady(linkType, LinkReason.HISTORY).getOrElse {
            return Result.failure(it)
        }

        // 3) 入口 vs 出口空间一致性校验
        val revalidationSnapshot = AccioWorkRuntime.sessionStateFlow.value
        // Compares account, space id and sequence across the WS wait. E.g. a sequence that goes
        // from 4 to 5 during ensureWsReady returns "Conversation space changed before loading".
        if (entrySnapshot != null && (
                entrySnapshot.accountId != revalidationSnapshot.accountId ||
                entrySnapshot.spaceId != revalidationSnapshot.spaceId ||
                entrySnapshot.sequence != revalidationSnapshot.sequence
            )
        ) {
            return Result.failure(IllegalStateException("Conversation space changed before loading"))
        }

        if (!isLinkStateCurrent(account, revalidationSnapshot, linkContext)) {
            return Result.failure(IllegalStateException("Account changed during conversation loading"))
        }

        val result = linkContext.manager.getConversationDetail(conversationId)
        // Checked again after the request, so a detail fetched while the account, space or target
        // device changed is discarded as a failure.
        if (!isLinkStateCurrent(account, revalidationSnapshot, linkContext)) {
            return Result.failure(IllegalStateException("Conversation execution context changed during loading"))
        }
        return result
    }

    /**
     * 解析当前应使用的 agent（currentAgentId > pendingNote > lastAgent > 默认）。
     */
    fun resolveCurrentAgent(linkType: RcLinkType, currentAgentId: String?): AgentResolution? {
        // Reads only the cached agent list and never refreshes the catalog; every path that
        // resolves an id stores it as the manager's pending agent.
        val manager = linkCoordinator.getRemoteManager(linkType)
        val agents = observeAgents(linkType).value
        // A current id, else the pending one, wins even when the cached catalog lacks it; the
        // resolution then carries a null agent.
        val requestedId = currentAgentId?.takeIf { it.isNotBlank() }
            ?: manager.getPendingAgentId()?.takeIf { it.isNotBlank() }
        if (requestedId != null) {
            manager.setPendingAgentId(requestedId)
            val agent = agents.firstOrNull { it.id == requestedId }
            return AgentResolution(requestedId, agent)
        }
        // With no requested id and an empty cached catalog, nothing resolves, which lets
        // ensureAgentId fall back to a refresh.
        if (agents.isEmpty()) {
            return null
        }
        val lastAgentId = lastAgentStore.getLastAgent(linkType)?.id?.takeIf { it.isNotBlank() }
        // The last saved agent counts only if it is still in the catalog. Otherwise
        // selectDefaultAgent picks, and it throws NoSuchElementException when no agent has a
        // non-blank id.
        val agent: AgentVO = lastAgentId?.let { id -> agents.firstOrNull { it.id == id } }
            ?: selectDefaultAgent(agents)
            ?: return null
        val agentId = agent.id.takeIf { it.isNotBlank() } ?: return null
        manager.setPendingAgentId(agentId)
        return AgentResolution(agentId, agent)
    }

    /** 按 clientId 取完成回调；clientId 为空时取第一个。 */
    fun getCallbacksForClient(clientId: String?): CompletionCallbacks? {
        // Unlike the manager listeners in registerCallbacks, this lookup leaves the entry in
        // place. For a null or blank id it returns the earliest-inserted entry still present,
        // since mutableMapOf keeps insertion order.
        synchronized(callbacksByRequest) {
            if (clientId != null && clientId.isNotBlank()) {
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
        // Reason CONVERSATION_LIST is fixed here; every list filter is passed from input
        // unchanged.
        val linkType = input.linkType
        val linkContext = ensureCommandReady(linkType, LinkReason.CONVERSATION_LIST).getOrElse {
            return Result.failure(it)
        }

        return linkContext.manager.getConversationList(
            type = input.type,
            pageIndex = input.pageIndex,
            pageSize = input.pageSize,
            agentId = input.agentId,
            excludeFrom = input.excludeFrom,
            orderBy = input.orderBy,
            order = input.order,
            path = input.path,
            dateKey = input.dateKey
        )
    }

    fun closeLink(linkType: RcLinkType) {
        linkCoordinator.getRemoteManager(linkType).closeSession()
    }



    /**
     * Follows the coordinator's selected link type.
     */
    val linkTypeState: StateFlow<RcLinkType> = linkCoordinator.selectedLinkTypeFlow

    // ─── Agent catalog ────────────────────────────────────────────────────────

    suspend fun revalidateAgent(linkType: RcLinkType): Result<List<AgentVO>> =
        refreshAgentCatalog(linkType)

    /**
     * Returns the previously selected agent ID for [linkType].
     * Returns null when the link is not connected.
     */
    fun findLastAgentId(linkType: RcLinkType): String? {
        // The value is AgentPriorityStore's current key for the link and its PC target id;
        // sendChat captures it and rememberSelectedAgent compares it as a scope.
        if (!AccioWorkRuntime.instance.isLinkConnected(linkType)) return null
        return AgentPriorityStore.currentKey(linkType, getPcId(linkType))
    }

    /**
     * Chat entry refresh: the agent catalog is reused when already populated, and the other
     * features follow the selector for CHAT_ENTRY.
     */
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
        AccioWorkRuntime.instance.sandboxStatus.value == VpsSandboxStatus.ACTIVE

    // ─── Models ───────────────────────────────────────────────────────────────

    suspend fun revalidateModel(linkType: RcLinkType): Result<List<ModelVO>> =
        refreshModels(linkType)

    /**
     * Reads the last-selected agent snapshot for [linkType].
     */
    fun getLastAgentSnapshot(linkType: RcLinkType): LastAgentStore.Snapshot? =
        lastAgentStore.getLastAgent(linkType)

    // ─── Plugins ──────────────────────────────────────────────────────────────

    suspend fun revalidatePlugin(linkType: RcLinkType): Result<List<ComposePluginItem>> =
        refreshPlugins(linkType)

    // ─── Skills ───────────────────────────────────────────────────────────────

    suspend fun revalidateSkill(linkType: RcLinkType, agentId: String): Result<List<Skill>> =
        refreshSkills(linkType, agentId)

    /**
     * Agent-enabled links skip migration and return the runtime's referenced ids. Offline, the
     * bound ids from loadPluginIds seed the copy. Without a strict agent scope or a conversation
     * scope they are returned as is; otherwise the store selects plugins into the conversation
     * scope and the result passes through resolveDisplay with the link's agent catalog.
     */
    suspend fun migratePluginDraftToConversation(
        linkType: RcLinkType,
        agentId: String,
        conversationId: String
    ): List<String> {
        if (isConnected(linkType)) return getReferencedPluginIds(linkType, agentId)
        val pluginIds = loadPluginIds(linkType, agentId)
        val compositeAgentId = sessionStore.resolveStrictAgentScope(linkType, agentId)
            ?: return pluginIds
        val compositeConversationId = sessionStore.resolveConversationScope(linkType, conversationId)
            ?: return pluginIds
        val selectedIds = pluginSelectionStore.selectPlugins(
            compositeAgentId = compositeAgentId,
            compositeConversationId = compositeConversationId,
            originalIds = pluginIds,
        )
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
        // Only agents with a non-blank id count, and matching is case-insensitive. An id "ACCIO"
        // beats an agentType "accio", which beats the home selector's accio agent, which beats the
        // first valid agent; a null agentType never matches. With no valid agent, first throws
        // NoSuchElementException.
        val valid = agents.filter { it.id.isNotBlank() }
        return valid.firstOrNull { it.id.equals("accio", ignoreCase = true) }
            ?: valid.firstOrNull { it.agentType.equals("accio", ignoreCase = true) }
            ?: valid.firstOrNull { AgentHomeSelector.isAccioAgent(it) }
            ?: valid.first()
    }

    /**
     * Only sets the coordinator's selected link type to linkType; no session is closed here,
     * unlike closeLink.
     */
    fun disconnect(linkType: RcLinkType) {
        linkCoordinator.setSelectedLinkType(linkType)
    }

    // ─── Agent plugin bindings (reactive via flow) ─────────────────────────────
    fun observeAgentPluginBindings(linkType: RcLinkType, agentId: String): Flow<List<String>> = flow {
        // Cold flow: each collection resolves the display agent scope, and with none it emits one
        // empty list and completes. Otherwise the store restores the agent's bindings before
        // observing, a null value maps to loadPluginIds, and repeated equal lists are dropped.
        val compositeAgentId = sessionStore.resolveAgentScope(
            linkType = linkType,
            agentId = agentId,
            forDisplay = true,
        ) ?: run {
            emit(emptyList())
            return@flow
        }
        agentPluginBindingStore.restore(compositeAgentId, agentId)
        emitAll(
            agentPluginBindingStore.observe(compositeAgentId)
                .map { bindings -> bindings.value?.pluginIds ?: loadPluginIds(linkType, agentId) }
                .distinctUntilChanged()
        )
    }

    fun observePluginSelections(linkType: RcLinkType, agentId: String, conversationId: String): Flow<List<String>> =
        observePluginSelectionScope(linkType, agentId, conversationId)

    fun observeAgents(linkType: RcLinkType): StateFlow<List<AgentVO>> =
        AccioWorkRuntime.instance.getAgentsFlowFor(linkType)

    /**
     * Routes to the RemoteControlManager for the conversation's stored linkType,
     * falling back to the selected linkType.
     */
    fun getManagerForRequest(requestId: String): RemoteControlManager {
        // A request that is not found, a request without a conversation id, or a conversation
        // without a stored link type all fall back to the selected link type at call time;
        // sendText, submitAnswers and submitConfirmation route through this.
        val linkType = RequestStore.findRequest(requestId)?.conversationId
            ?.let { ConversationStateStore.getLinkType(it) }
        return linkCoordinator.getRemoteManager(linkType ?: linkTypeState.value)
    }

    // ─── Connector selection ──────────────────────────────────────────────────
    fun observeConnectorSelectionChanges(linkType: RcLinkType): Flow<String> {
        // The manager is fetched when this is called, so the returned flow stays bound to that
        // manager's message stream; null values from ConnectorSelectionFlow are dropped.
        val messageFlow: SharedFlow<WsMessage> = linkCoordinator.getRemoteManager(linkType).messageFlow()
        return ConnectorSelectionFlow(messageFlow)
            .filterNotNull()
    }

    fun sendText(requestId: String, text: String, cancelled: Boolean): Boolean =
        getManagerForRequest(requestId).sendRequestText(requestId, text, cancelled)

    fun submitAnswers(
        requestId: String,
        answers: Map<String, Any?>,
        cancelled: Boolean,
        mode: String,
        annotations: Map<String, Any?>?
    ): Boolean = getManagerForRequest(requestId).submitAnswers(requestId, answers, cancelled, mode, annotations)

    fun submitConfirmation(
        requestId: String,
        confirmed: Boolean,
        finalParams: Map<String, Any?>?,
        cancelled: Boolean
    ): Boolean = getManagerForRequest(requestId).sendRequestResponse(requestId, confirmed, finalParams, cancelled)

    /**
     * Records the link type before unsubscribing, so later routing by this conversation id still
     * targets this link; the manager's Boolean is returned.
     */
    fun deleteConversation(linkType: RcLinkType, conversationId: String): Boolean {
        ConversationStateStore.setLinkType(conversationId, linkType)
        return linkCoordinator.getRemoteManager(linkType).unsubscribeFromConversation(conversationId)
    }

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
        // Throws IllegalArgumentException on a blank conversation id. The default ids are
        // collected when this is called, not when the flow is collected. Without a conversation
        // scope the flow emits at most once; with one, it seeds the selection with the defaults
        // and then follows the store.
        require(!conversationId.isBlank()) { "conversationId must not be blank" }
        val legacyDefaultIds = getReferencedPluginIds(linkType, agentId)
        val scope = sessionStore.resolveConversationScope(
            linkType = linkType,
            conversationId = conversationId,
        )
        if (scope == null) {
            // Single-shot fallback: it reads the cached selection and emits it, or the defaults,
            // only if the space epoch and the display conversation scope key are unchanged across
            // that read; otherwise it completes without emitting.
            return flow {
                val epoch = sessionStore.currentSpaceEpoch()
                val initialScope = sessionStore.resolveConversationScope(
                    linkType = linkType,
                    conversationId = conversationId,
                    forDisplay = true,
                )
                val localLegacyIds = featureCoordinator.loadCachedPluginSelection(
                    linkType = linkType,
                    conversationId = conversationId,
                )
                if (sessionStore.currentSpaceEpoch() == epoch) {
                    val latestScope = sessionStore.resolveConversationScope(
                        linkType = linkType,
                        conversationId = conversationId,
                        forDisplay = true,
                    )
                    if (latestScope?.cacheKey == initialScope?.cacheKey) {
                        emit(localLegacyIds ?: legacyDefaultIds)
                    }
                }
            }
        }
        val conversationSelectionFlow = flow {
            // seedSelection runs on each collection, before observing, with the default ids as its
            // input.
            pluginSelectionStore.seedSelection(scope, legacyDefaultIds)
            emitAll(
                pluginSelectionStore.observeSelection(scope).map { it.value }
            )
        }
        // Re-emits whenever the selection or the link's agent list changes; equal consecutive
        // lists are dropped.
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
        // Uses the agent-level strict scope instead of a conversation scope. Without one it emits
        // the default ids once, with no check that the agent is in the catalog. Otherwise it seeds
        // the draft with the defaults and follows the store, gated on the agent being listed.
        val legacyDefaultIds = getReferencedPluginIds(linkType, agentId)
        val scope = sessionStore.resolveStrictAgentScope(linkType = linkType, agentId = agentId)
            ?: return flowOf(legacyDefaultIds)
        val draftSelectionFlow = flow {
            pluginSelectionStore.seedDraft(scope, legacyDefaultIds)
            emitAll(
                pluginSelectionStore.observeSelection(scope).map { it.value }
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
    internal suspend fun sendChat(input: SendChatInput): Boolean {
        // With an explicit plugin, binding happens before sending: a missing agent is resolved
        // first and sendChat re-enters with it. After binding, the display plugin scope must still
        // match the key captured at the start. The message then goes to the link's manager with
        // plugin ids chosen by agent-enabled state, and a successful send may promote the agent.
        val explicitPluginId = input.explicitPluginBindingId
        if (explicitPluginId != null) {
            // The epoch and display scope key are captured before any suspension, so
            // checkPluginScopeBeforeSend can compare against them afterwards.
            val transitionEpoch = sessionStore.currentSpaceEpoch()
            val activeScope = sessionStore.resolveDisplayFeatureScope(
                linkType = input.linkType,
                feature = FeatureKind.PLUGIN,
            )
            val activeScopeKey = activeScope?.cacheKey
            val explicitAgentId = input.agentId
            if (explicitAgentId.isNullOrBlank()) {
                val resolvedAgent = ensureAgentId(
                    linkType = input.linkType,
                    currentAgentId = null,
                    requestedAgentType = input.agentType,
                ).getOrThrow()
                checkPluginScopeBeforeSend(transitionEpoch, input, activeScopeKey)
                // The recursive call repeats the explicit-plugin branch with the resolved id,
                // capturing a fresh epoch and scope key and binding the plugin before sending.
                // E.g. agentId null, agentType "accio": ensureAgentId yields "a1", then
                // sendChat(agentId = "a1") binds and sends once.
                return sendChat(input.copy(agentId = resolvedAgent.agentId))
            }
            // A binding failure is rethrown by getOrThrow and propagates out of sendChat as an
            // exception rather than a false return.
            setPluginBinding(
                linkType = input.linkType,
                agentId = explicitAgentId,
                pluginId = explicitPluginId,
                enabled = true,
                conversationId = input.conversationId,
            ).getOrThrow()
            checkPluginScopeBeforeSend(transitionEpoch, input, activeScopeKey)
        }

        val linkType = input.linkType
        val remoteChatManager = linkCoordinator.getRemoteManager(linkType)
        // Captured before sending, and only for a non-blank agent id. rememberSelectedAgent later
        // compares it with the then-current key, so a link or target change during the send skips
        // promotion.
        val oldAgentId = input.agentId?.takeIf { it.isNotBlank() }
            ?.let { findLastAgentId(linkType) }

        // 双发模式：记录会话所属的 link 类型。
        if (!input.conversationId.isNullOrBlank()) {
            // Lets getManagerForRequest and dispatchRemoteInput route later replies for this
            // conversation to this link.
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
            // An agent-enabled manager is sent an empty referenced list. Otherwise a non-blank
            // conversation id selects the conversation's plugin ids, else the agent-level ids; a
            // null agent id is looked up as an empty string.
            remoteChatManager.isAgentEnabled() -> emptyList()
            else -> {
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

        // Trimmed, and a blank option id becomes null, matching createConversation.
        val optionId = input.conversationOptionId?.trim()?.takeIf { it.isNotEmpty() }
        // agentName and agentType are trimmed, with blanks dropped; an explicit input agentType
        // wins over the catalog's.
        val success = remoteChatManager.sendChatMessage(
            message = input.content,
            conversationId = input.conversationId,
            agentId = input.agentId,
            attachments = input.attachments,
            skills = input.skills,
            model = input.model,
            referencedPluginIds = enabledPluginIds,
            clientId = input.clientId,
            path = input.path,
            refCards = input.refCards,
            extraAskStartParams = finalRequestParamsJson,
            agentName = agent?.name?.trim()?.takeIf { it.isNotEmpty() },
            agentType = input.agentType?.trim()?.takeIf { it.isNotEmpty() }
                ?: agent?.agentType?.trim()?.takeIf { it.isNotEmpty() },
            conversationOptionId = optionId,
            selectModelName = input.selectModelName,
            selectModelNameKey = input.selectModelNameKey,
            connectorSelection = input.connectorSelection,
            pluginBindingVersion = null,
        )
        // Promotion happens only after a successful send with an agent id; a blank id is rejected
        // inside rememberSelectedAgent.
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
        // Routes by the conversation's recorded link type, else the currently selected one; no
        // readiness wait precedes the send.
        val linkType = ConversationStateStore.getLinkType(input.conversationId) ?: linkTypeState.value
        return linkCoordinator.getRemoteManager(linkType).sendPermissionRequest(
            conversationId = input.conversationId,
            agentId = input.agentId,
            callId = input.callId,
            userPermission = input.userPermission,
            messageId = input.messageId,
            uniqueId = input.uniqueId,
            ts = input.ts,
            timeoutMs = input.timeoutMs,
            toolName = input.toolName,
        )
    }

    // --- Plugin / Skill selection ------------------------------------------

    fun observePluginSelection(linkType: RcLinkType, agentId: String): Flow<List<String>> =
        observePluginSelectionScope(linkType = linkType, agentId = agentId, conversationId = null)

    fun removeAgent(linkType: RcLinkType, agentId: String) {
        if (agentId.isBlank()) return
        linkCoordinator.getRemoteManager(linkType).setPendingAgentId(agentId)
    }

    /**
     * A concurrent set whose add returns false for a link type already present, which makes
     * registerCallbacks install the manager listeners at most once per link type for this gateway.
     */
    private val supportedLinkTypes = Collections.newSetFromMap(ConcurrentHashMap<RcLinkType, Boolean>())

    /**
     * Once all four sources have emitted, any later emission recomputes the pair of agent-enabled
     * flag and display agent scope key. Only a changed pair restarts the inner observation, and
     * flatMapLatest cancels the previous one. A null conversation id is resolved as an empty
     * string with forDisplay false.
     */
    fun observePluginSelectionScope(
        linkType: RcLinkType,
        agentId: String,
        conversationId: String?,
    ): Flow<List<String>> {
        return combine(
            linkCoordinator.getRemoteManager(linkType).observeConnected(),
            AppSpaceManager.state,
            AccioWorkRuntime.instance.deviceState,
            observeLinkState(linkType)
        ) { _, _, _, _ ->
            val connected = isConnected(linkType)
            connected to sessionStore.resolveAgentScope(linkType, agentId, forDisplay = true)?.cacheKey
        }.distinctUntilChanged().flatMapLatest {
            pluginSelectionStore.observeSelectedPluginIds(
                linkType,
                agentId,
                sessionStore.resolveConversationScope(linkType, conversationId.orEmpty(), false)
            )
        }
    }

    suspend fun updatePluginSelection(
        linkType: RcLinkType,
        agentId: String,
        conversationId: String,
        pluginIds: List<String>
    ): List<String> {
        // A blank conversation id throws IllegalArgumentException. Agent-enabled links ignore
        // pluginIds and return the bound ids. Offline without a conversation scope the input is
        // returned unsaved; otherwise the store records it as a user selection and returns its
        // result.
        require(!conversationId.isNullOrBlank()) { "conversationId must not be blank" }

        val connected = isConnected(linkType)
        if (connected) {
            return loadPluginIds(linkType, agentId)
        } else {
            val conversationContext =
                sessionStore.resolveConversationScope(linkType, conversationId)
                    ?: return pluginIds
            return pluginSelectionStore.updateSelection(
                conversationContext,
                pluginIds,
                FeatureSource.USER_SELECTION
            )
        }
    }

    /**
     * Synchronous read of whatever the binding store holds for the display agent scope; no scope
     * or no bindings gives an empty list, and nothing is fetched or restored.
     */
    fun loadPluginIds(
        linkType: RcLinkType,
        agentId: String
    ): List<String> {
        val appSpaceCacheKey =
            sessionStore.resolveAgentScope(linkType, agentId, forDisplay = true)
        return appSpaceCacheKey?.let {
            agentPluginBindingStore.findBindings(it)?.pluginIds
        } ?: emptyList()
    }

    fun getRuntimeState(linkType: RcLinkType): StateFlow<AccioWorkRuntime.DetailState?> =
        AccioWorkRuntime.instance.observeLinkSnapshot(linkType)

    /**
     * A blank plugin id fails the Result with IllegalArgumentException. On an agent-enabled link
     * with a display scope, the plugin is first recorded with the legacy migration under that
     * scope key. The binding itself always goes through executePluginBinding to the manager, and
     * the server-reported ids are returned, or an empty list for a null result.
     */
    suspend fun setPluginBinding(
        linkType: RcLinkType,
        agentId: String,
        pluginId: String,
        enabled: Boolean,
        conversationId: String? = null
    ): Result<List<String>> = runCatching {
        require(!pluginId.isNullOrBlank()) { "pluginId is required" }
        val connected = isConnected(linkType)
        if (connected) {
            val appSpaceCacheKey =
                sessionStore.resolveAgentScope(linkType, agentId, forDisplay = true)
            if (appSpaceCacheKey != null) {
                legacyPluginBindingMigration.addPlugin(
                    appSpaceCacheKey.cacheKey,
                    pluginId
                )
            }
        }

        val result = updateAgentPluginBindings(linkType, agentId) {
            setPluginBindingResult(
                agentId = agentId,
                linkType = linkType,
                enabled = enabled,
                pluginId = pluginId,
                conversationId = conversationId,
                gateway = this
            )
        }
        result?.pluginIds ?: emptyList()
    }

    suspend fun awaitDispatchReady(
        linkType: RcLinkType,
        reason: LinkReason
    ): Result<LinkContext> {
        return linkCoordinator.awaitDispatchReady(linkType, reason)
    }

    fun observeStatusMap(linkType: RcLinkType): StateFlow<Map<String, AccioWorkRuntime.GroupState?>> {
        return AccioWorkRuntime.instance.observeItemStates(linkType)
    }

    /**
     * The listeners remove the entry under the lock but invoke it after releasing the lock, so
     * other threads registering or removing clients are not blocked while a callback runs; a
     * completion or failure for an unknown client id is dropped.
     */
    fun registerCallbacks(linkType: RcLinkType) {
        if (!supportedLinkTypes.add(linkType)) {
            return
        }

        linkCoordinator.getRemoteManager(linkType).apply {
            setOnCompletedFieldsListener { result ->
                synchronized(callbacksByRequest) { callbacksByRequest.remove(result.clientId) }
                    ?.onCompleted?.invoke(result)
            }
            setRemoteChannelListener { failure ->
                synchronized(callbacksByRequest) { callbacksByRequest.remove(failure.clientId) }
                    ?.onFailure?.invoke(failure)
            }
        }
    }

    /** Sets one plugin binding through the link's manager and returns the bindings the server reports. */
    private suspend fun setPluginBindingResult(
        agentId: String,
        linkType: RcLinkType,
        enabled: Boolean,
        pluginId: String,
        conversationId: String?,
        gateway: AccioWorkSessionGateway,
    ): AgentPluginBindings = gateway.linkCoordinator.getRemoteManager(linkType)
        .setPluginBinding(agentId, pluginId, enabled, conversationId).getOrThrow()

    /** Runs a plugin-binding [request] under the scope and connection checks of executePluginBinding. */
    private suspend fun updateAgentPluginBindings(
        linkType: RcLinkType,
        agentId: String,
        request: suspend () -> AgentPluginBindings,
    ): AgentPluginBindings? = executePluginBinding(linkType, agentId) { _, _ -> request() }

    fun observeVpsStatus(): StateFlow<VpsSandboxStatus?> = AccioWorkRuntime.instance.sandboxStatus

    /**
     * Agent-enabled links ignore the given ids and return the bound ones. Offline without a strict
     * agent scope the input is returned unsaved; with one, it overwrites the agent-level selection
     * and returns the store's result.
     */
    suspend fun savePluginIds(
        linkType: RcLinkType,
        agentId: String,
        pluginIds: List<String>
    ): List<String> {
        val connected = isConnected(linkType)
        return if (connected) {
            loadPluginIds(linkType, agentId)
        } else {
            val appSpaceCacheKey = sessionStore.resolveStrictAgentScope(linkType, agentId)
                ?: return pluginIds
            pluginSelectionStore.overwriteSelection(
                appSpaceCacheKey,
                pluginIds
            )
        }
    }

    /**
     * Logged-out users get nothing, and with the PC link disabled only a VPS connect is requested.
     * Otherwise VPS readiness is awaited, then the PC link is repaired, then pending feature
     * refreshes are flushed. Errors from the first two steps are swallowed so each later step
     * still runs, except cancellation, which on the JVM is this same CancellationException class
     * and is rethrown.
     */
    suspend fun onAppForeground() {
        val memberInterface = MemberInterface.getInstance()
        if (!memberInterface.isLoggedIn()) {
            return
        }
        if (!memberInterface.isPcLinkEnabled()) {
            linkCoordinator.connectVps(LinkReason.APP_FOREGROUND)
            return
        }
        val vpsManager = linkCoordinator.getRemoteManager(RcLinkType.VPS)
        val pcManager = linkCoordinator.getRemoteManager(RcLinkType.PC)
        // The link states are read here but their values are not used
        Objects.toString(vpsManager.getConnectionState().value)
        Objects.toString(pcManager.getConnectionState().value)
        linkCoordinator.ensureVpsReady(LinkReason.APP_FOREGROUND)
            .onFailure { error ->
                if (error is CancellationException) throw error
                Objects.toString(vpsManager.getConnectionState().value)
                error.message
            }
        Objects.toString(vpsManager.getConnectionState().value)
        Objects.toString(AccioWorkRuntime.instance.sandboxStatus.value)
        try {
            repairPcLinkOnForeground()
        } catch (e: CancellationException) {
            throw e
        } catch (error: Throwable) {
            Objects.toString(pcManager.getConnectionState().value)
            error.message
        }
        featureCoordinator.flushPendingRefresh()
        Objects.toString(vpsManager.getConnectionState().value)
        Objects.toString(pcManager.getConnectionState().value)
    }

    /**
     * scenario, productId and query are always sent. Each optional field is added only when
     * non-blank, or non-empty for channelIds. A readiness failure is returned unchanged, and
     * 30_000L is the command call's last argument.
     */
    internal suspend fun sourcingFindSimilar(input: SourcingFindSimilarInput): Result<RemoteCommandResponse> {
        val linkContext = ensureCommandReady(input.linkType, LinkReason.UNKNOWN)
            .getOrElse { return Result.failure(it) }
        return linkContext
            .manager
            .sendCommand(
                "sourcing.find_similar",
                buildMap<String, Any> {
                    put("scenario", "product")
                    put("productId", input.productId)
                    put("query", input.query)
                    input.dataSource?.takeIf { it.isNotBlank() }?.let { put("dataSource", it) }
                    input.referenceImage?.takeIf { it.isNotBlank() }?.let { put("referenceImage", it) }
                    input.channelIds?.takeIf { it.isNotEmpty() }?.let { put("channelIds", it) }
                    input.currency?.takeIf { it.isNotBlank() }?.let { put("currency", it) }
                    input.deliverTo?.takeIf { it.isNotBlank() }?.let { put("deliverTo", it) }
                    input.timeZone?.takeIf { it.isNotBlank() }?.let { put("timeZone", it) }
                },
                30_000L
            )
    }



    // Key scoped to the member, link type, target device (or "vps"), app space and agent.
    fun cacheKey(linkType: RcLinkType, agentId: String?): String {
        // Built as member|LINK|linkId|spaceKey|agentId. E.g. a VPS key without an agent is
        // "m1|VPS|vps|s1|", and a PC key with agent "a1" is "m1|PC|42|s1|a1". A PC link with no
        // target puts "null" in the device slot through string templating.
        val memberKey = MemberInterface.getInstance().getCurrentAccountId()
        val linkId = if (linkType == RcLinkType.PC) getPcId(linkType) else "vps"
        val space = AccioWorkRuntime.instance.sessionStateFlow.value.space

        return "$memberKey|${linkType.name}|$linkId|${space.stableKey}|${agentId.orEmpty()}"
    }

    /**
     * Same readiness handling as sourcingFindSimilar. includeItems and excludeItems are only
     * null-checked, so empty values are still sent, while the string options are added only when
     * non-blank.
     */
    suspend fun searchSourcingPage(
        input: SourcingSearchPageInput
    ): Result<RemoteCommandResponse> =
        ensureCommandReady(input.linkType, LinkReason.UNKNOWN)
            .fold(
                onSuccess = { context ->
                    val manager = context.manager
                    val payload = buildMap<String, Any> {
                        put("scenario", input.scenario)
                        put("query", input.query)
                        put("page", input.page)
                        put("pageSize", input.pageSize)
                        input.includeItems?.let { put("includeItems", it) }
                        input.excludeItems?.let { put("excludeItems", it) }
                        input.queryLanguage?.takeIf { it.isNotBlank() }?.let { put("queryLanguage", it) }
                        input.referenceImage?.takeIf { it.isNotBlank() }?.let { put("referenceImage", it) }
                        input.productId?.takeIf { it.isNotBlank() }?.let { put("productId", it) }
                        input.dataSource?.takeIf { it.isNotBlank() }?.let { put("dataSource", it) }
                        input.channelId?.takeIf { it.isNotBlank() }?.let { put("channelId", it) }
                        input.currency?.takeIf { it.isNotBlank() }?.let { put("currency", it) }
                        input.deliverTo?.takeIf { it.isNotBlank() }?.let { put("deliverTo", it) }
                        input.timeZone?.takeIf { it.isNotBlank() }?.let { put("timeZone", it) }
                    }
                    manager.sendCommand(
                        "sourcing.search_page",
                        payload,
                        30_000L
                    )
                },
                onFailure = { Result.failure(it) }
            )

    /**
     * Bootstrap always refreshes the agent catalog; the other features follow the selector for
     * ENVIRONMENT_BOOTSTRAP and whether an agent id was given.
     */
    suspend fun bootstrap(linkType: RcLinkType, selectedAgentId: String?) {
        executeFeatureTrigger(
            trigger = FeatureRefreshTrigger.ENVIRONMENT_BOOTSTRAP,
            linkType = linkType,
            agentId = selectedAgentId,
            skipAgentWhenCached = false
        )
    }

    /**
     * A blank pending id is treated as none.
     */
    fun getStoredAgentId(linkType: RcLinkType): String? {
        linkCoordinator.getRemoteManager(linkType).getPendingAgentId()
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }
        return null
    }

    /**
     * The history cache lease is held across the readiness wait and the stop call, and released in
     * finally, also on failure or cancellation.
     */
    suspend fun stopConversation(
        linkType: RcLinkType,
        conversationId: String,
        agentId: String
    ): Result<RemoteCommandResponse> {
        val lease = ConversationHistoryCache.acquireLease(conversationId)
        return try {
            ensureCommandReady(linkType, LinkReason.TOOL_RESPONSE)
                .fold(
                    onSuccess = { context ->
                        context.manager.stopConversation(conversationId, agentId)
                    },
                    onFailure = { Result.failure(it) }
                )
        } finally {
            ConversationHistoryCache.releaseLease(lease)
        }
    }

    /**
     * Agent-enabled links read the bound ids. Offline without a strict agent scope, the referenced
     * ids return as is; with one, the stored selection, resolved against those defaults, is merged
     * with the agent's required ids.
     */
    fun getPluginIds(linkType: RcLinkType, agentId: String): List<String> {
        return when {
            isConnected(linkType) -> loadPluginIds(linkType, agentId)
            else -> {
                val referenced = getReferencedPluginIds(linkType, agentId)
                val scope = sessionStore.resolveStrictAgentScope(linkType, agentId) ?: return referenced
                val selected = pluginSelectionStore.resolveSelectedPluginIds(scope, referenced)
                return PluginSelectionStore.mergeRequired(
                    selected,
                    getRequiredPluginIdsForAgent(linkType, agentId)
                )
            }
        }
    }

    /**
     * Remote config gates first. The PC branch uses the selected device's pcVersion, null when the
     * device state is not an RcPcDevice; the VPS branch passes the VPS manager's connection cycle
     * id. The when has no else, so a new link type will not compile until it gets a branch.
     */
    fun supportsFieldCompletion(linkType: RcLinkType): Boolean {
        if (!chatFieldCompletionFlags.fieldCompletionEnabled) {
            return false
        }

        val pcVersion = when (linkType) {
            RcLinkType.PC -> (AccioWorkRuntime.instance.deviceState.value as? RcPcDevice)?.pcVersion
            RcLinkType.VPS -> linkCoordinator.getRemoteManager(RcLinkType.VPS).getConnectionCycleId()
        }
        return PcCapability.supportsFieldCompletion(linkType, pcVersion)
    }

    /**
     * Produces the extra ask-start params: agentType, a JSON plugins entry, and onboarding fields
     * when a pending reference matches. An input agentType wins over the catalog agent's; both are
     * trimmed and blanks dropped.
     */
    internal fun buildRequestParams(input: SendChatInput): Map<String, String> = buildMap<String, String> {
        val selectedAgent = input.agentId
            ?.let { agentId ->
                AccioWorkRuntime.instance.getAgentsFlowFor(input.linkType).value
                    .firstOrNull { it.id == agentId }
            }
        val selectedAgentType = input.agentType
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: selectedAgent?.agentType
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
        if (selectedAgentType != null) {
            put("agentType", selectedAgentType)
        }
        // Input plugin ids are trimmed, blanks dropped and duplicates removed, keeping first-seen
        // order.
        val referencedPluginIds = LinkedHashSet<String>()
        input.referencedPluginIds.map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            referencedPluginIds.add(it)
        }
        // Ids the agent references by default; a referenced plugin found in this set is marked
        // "default": true.
        val selectedPluginIds = (input.agentId
            ?.let { getReferencedPluginIds(input.linkType, it) }
            ?: emptyList())
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()

        // Maps each installed plugin's identifiers to its version; the first match wins.
        val installedPluginMap = buildMap<String, String> {
            // id, pluginCode and manifestId all map to the trimmed version, so input may name a
            // plugin by any of them; with no link snapshot there are no versions.
            AccioWorkRuntime.instance.observeLinkSnapshot(input.linkType)
                .value
                ?.plugins
                .orEmpty()
                .forEach { plugin ->
                    listOf(plugin.id, plugin.pluginCode, plugin.manifestId)
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }
                        .forEach { token ->
                            putIfAbsent(token, plugin.version.trim())
                        }
                }
        }

        // JSONObject(true) keeps insertion order. E.g. input [" p1", "p1", "p2"], with p1
        // installed at 1.2 and agent-referenced and p2 neither, yields
        // {"p1":{"version":"1.2","default":true},"p2":{"version":"","default":false}}; an empty
        // input still puts "{}".
        val pluginJson = JSONObject(true)
        referencedPluginIds.forEach { pluginId ->
            val pluginMeta = JSONObject(true)
            val version = installedPluginMap[pluginId].orEmpty()
            val default = selectedPluginIds.contains(pluginId)
            pluginMeta["version"] = version
            pluginMeta["default"] = default
            pluginJson[pluginId] = pluginMeta
        }
        put("plugins", pluginJson.toJSONString())
        // The pending reference is looked up by message content, the agent cache key and the
        // onboarding reference id. When one comes back, the onboarding fields are added, and of
        // its tracking params only the five listed keys that are present are copied.
        val pendingReference = PendingReferenceStore.consumeIssued(
            input.content,
            cacheKey(input.linkType, input.agentId),
            input.onboardingReferenceId
        )
        if (pendingReference != null) {
            put("fromOnboardingBubble", "true")
            put("onboardingSource", pendingReference.source)
            put("onboardingCategory", pendingReference.category)
            put("onboardingSamplePosition", pendingReference.samplePosition.toString())
            listOf(
                "componentName",
                "cardId",
                "cardPosition",
                "exposureId",
                "actionId"
            ).forEach { key ->
                pendingReference.trackingParams[key]?.let { put(key, it) }
            }
        }
    }

    /**
     * The display agent scope key, empty when none resolves, joined to the current space epoch,
     * e.g. "k|7"; the same scope under a new epoch gives a different key.
     */
    fun buildAgentKey(linkType: RcLinkType, agentId: String): String {
        val scopeKey = sessionStore.resolveAgentScope(linkType, agentId, true)?.cacheKey.orEmpty()
        return "$scopeKey|${sessionStore.currentSpaceEpoch()}"
    }

    /**
     * A blank target id is treated as none; works for either link type.
     */
    fun getPcId(linkType: RcLinkType): String? {
        linkCoordinator.getRemoteManager(linkType).getTargetDeviceId()
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }
        return null
    }

    /**
     * True while RequestStore still holds the request.
     */
    fun isRequestPending(requestId: String): Boolean =
        RequestStore.findRequest(requestId) != null

    fun buildConversationKey(
        linkType: RcLinkType,
        agentId: String,
        conversationId: String?
    ): String {
        // Agent-enabled links share one key per agent across conversations, ending in "|agent".
        // Offline, each conversation gets its own key, e.g. "k|7|conversation:c1", or ending in
        // "conversation:" for a null id.
        val conversationKey = if (isConnected(linkType)) "agent" else "conversation:${conversationId.orEmpty()}"
        return "${buildAgentKey(linkType, agentId)}|$conversationKey"
    }

    fun hasConversation(linkType: RcLinkType, conversationId: String): Boolean {
        return linkCoordinator.getRemoteManager(linkType).isConversationTracked(conversationId)
    }

    /**
     * Clears the manager's pending agent and the stored last agent, the two sources resolveAgentId
     * reads.
     */
    fun resetLink(linkType: RcLinkType) {
        linkCoordinator.getRemoteManager(linkType).setPendingAgentId(null)
        lastAgentStore.clearLastAgent(linkType)
    }

    /**
     * Blank ids are ignored; removing an absent id does nothing.
     */
    fun removeClient(clientId: String) {
        if (clientId.isBlank()) return
        synchronized(callbacksByRequest) {
            callbacksByRequest.remove(clientId)
        }
    }
}
