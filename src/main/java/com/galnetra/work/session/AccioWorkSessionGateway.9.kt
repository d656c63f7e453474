package com.galnetra.work.session

import android.alibaba.member.base.MemberInterface
import com.galnetra.work.feature.FeatureRefreshTrigger
import com.galnetra.work.feature.selection.AgentPluginBindingStore
import com.galnetra.work.feature.selection.LegacyPluginBindingMigration
import com.galnetra.work.feature.selection.PluginSelectionStore
import com.galnetra.work.link.AccioWorkLinkCoordinator
import com.galnetra.work.link.LinkReason
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.history.ConversationHistoryCache
import com.galnetra.work.sdk.aichat.remote.ChatFieldCompletionFlags
import com.galnetra.work.sdk.aichat.remote.model.PcCapability
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.alibaba.fastjson.JSONObject
import unnamed.AiChatLinkResolver
import unnamed.SendChatInput
import unnamed.SourcingSearchPageInput
import unnamed.WsFrameDispatcher

class AccioWorkSessionGateway {

    private val linkCoordinator = AccioWorkLinkCoordinator.instance
    private val sessionStore = AiChatLinkResolver.instance
    private val pluginSelectionStore = PluginSelectionStore.instance
    private val agentPluginBindingStore: AgentPluginBindingStore = AgentPluginBindingStore.instance
    private val legacyPluginBindingMigration = LegacyPluginBindingMigration.instance
    private val lastAgentStore = LastAgentStore.instance
    private val chatFieldCompletionFlags = ChatFieldCompletionFlags.instance
    private val callbacksByRequest = mutableMapOf<String, CompletionCallbacks>()

    class CompletionCallbacks(
        val onCompleted: (WsFrameDispatcher.CompletedFields) -> Unit,
        val onFailure: (WsFrameDispatcher.FieldCompletionFailure) -> Unit
    )

    // Key scoped to the member, link type, target device (or "vps"), app space and agent.
    fun cacheKey(linkType: RcLinkType, agentId: String?): String {
        val memberKey = MemberInterface.getInstance().getCurrentAccountId()
        // Only PC links are keyed by device; every VPS link shares the fixed segment "vps". A
        // missing PC device id is interpolated as the text "null".
        val linkId = if (linkType == RcLinkType.PC) getPcId(linkType) else "vps"
        val space = AccioWorkRuntime.instance.sessionStateFlow.value.space

        // A null agentId becomes an empty last segment, so "no agent" and an empty agent id share
        // one key. Example: "m1|VPS|vps|s1|".
        return "$memberKey|${linkType.name}|$linkId|${space.stableKey}|${agentId.orEmpty()}"
    }

    suspend fun searchSourcingPage(
        input: SourcingSearchPageInput
    ): Result<RemoteCommandResponse> =
        ensureCommandReady(input.linkTypeAlias, LinkReason.UNKNOWN)
            .fold(
                onSuccess = { context ->
                    val manager = context.readManager()
                    val payload = buildMap<String, Any> {
                        put("scenario", input.scenarioAlias)
                        put("query", input.queryAlias)
                        put("page", input.pageAlias)
                        put("pageSize", input.pageSizeAlias)
                        // Item lists are sent whenever non-null, even when empty. The string
                        // options below are dropped when blank.
                        input.includeItemsAlias?.let { put("includeItems", it) }
                        input.excludeItemsAlias?.let { put("excludeItems", it) }
                        input.queryLanguageAlias?.takeIf { it.isNotBlank() }?.let { put("queryLanguage", it) }
                        input.referenceImageAlias?.takeIf { it.isNotBlank() }?.let { put("referenceImage", it) }
                        input.productIdAlias?.takeIf { it.isNotBlank() }?.let { put("productId", it) }
                        input.dataSourceAlias?.takeIf { it.isNotBlank() }?.let { put("dataSource", it) }
                        input.channelIdAlias?.takeIf { it.isNotBlank() }?.let { put("channelId", it) }
                        input.currencyAlias?.takeIf { it.isNotBlank() }?.let { put("currency", it) }
                        input.deliverToAlias?.takeIf { it.isNotBlank() }?.let { put("deliverTo", it) }
                        input.timeZoneAlias?.takeIf { it.isNotBlank() }?.let { put("timeZone", it) }
                    }
                    manager.sendCommand(
                        "sourcing.search_page",
                        payload,
                        30_000L
                    )
                },
                onFailure = { Result.failure(it) }
            )

    suspend fun bootstrap(linkType: RcLinkType, selectedAgentId: String?) {
        executeFeatureTrigger(
            trigger = FeatureRefreshTrigger.ENVIRONMENT_BOOTSTRAP,
            linkType = linkType,
            agentId = selectedAgentId,
            skipAgentWhenCached = false
        )
    }

    fun getStoredAgentId(linkType: RcLinkType): String? {
        linkCoordinator.getRemoteManager(linkType).connectionCycleId
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }
        return null
    }

    suspend fun stopConversation(
        linkType: RcLinkType,
        conversationId: String,
        agentId: String
    ): Result<RemoteCommandResponse> {
        // The lease is held for the whole stop call and released in finally, so it is freed even
        // when the link is not ready or the command throws.
        val lease = ConversationHistoryCache.acquireLease(conversationId)
        return try {
            ensureCommandReady(linkType, LinkReason.TOOL_RESPONSE)
                .fold(
                    onSuccess = { context ->
                        context.readManager().stopConversation(conversationId, agentId)
                    },
                    onFailure = { Result.failure(it) }
                )
        } finally {
            ConversationHistoryCache.releaseLease(lease)
        }
    }

    fun getPluginIds(linkType: RcLinkType, agentId: String): List<String> {
        return when {
            // A connected link reports its loaded plugin list, so local selection and required ids
            // apply only while disconnected.
            isConnected(linkType) -> loadPluginIds(linkType, agentId)
            else -> {
                val referenced = getReferencedPluginIds(linkType, agentId)
                // Without a strict agent scope, the referenced ids are returned as they are,
                // without the selection filter or the required-plugin merge.
                val scope = sessionStore.resolveStrictAgentScope(linkType, agentId) ?: return referenced
                val selected = pluginSelectionStore.resolveSelectedPluginIds(scope, referenced)
                return PluginSelectionStore.mergeRequired(
                    selected,
                    getRequiredPluginIdsForAgent(linkType, agentId)
                )
            }
        }
    }

    fun supportsFieldCompletion(linkType: RcLinkType): Boolean {
        // The feature flag is checked before any version lookup. When it is off, completion is
        // unsupported on both link types.
        if (!chatFieldCompletionFlags.fieldCompletionEnabled) {
            return false
        }

        val pcVersion = when (linkType) {
            // The version is null unless the device state is an RcPcDevice, and the null is passed
            // on to PcCapability.
            RcLinkType.PC -> (AccioWorkRuntime.instance.deviceState.value as? RcPcDevice)?.pcVersion
            RcLinkType.VPS -> linkCoordinator.getRemoteManager(RcLinkType.VPS).connectionCycleId2
        }
        return PcCapability.supportsFieldCompletion(linkType, pcVersion)
    }

    fun buildRequestParams(input: SendChatInput): Map<String, String> = buildMap<String, String> {
        val selectedAgent = input.readAgentId()
            ?.let { agentId ->
                AccioWorkRuntime.instance.getAgentsFlowFor(input.readLinkType()).value
                    .firstOrNull { it.id == agentId }
            }
        // An explicit agent type wins over the agent's stored type. A blank value on either side
        // counts as absent.
        val selectedAgentType = input.readAgentType()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: selectedAgent?.agentType
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
        if (selectedAgentType != null) {
            put("agentType", selectedAgentType)
        }
        // Ids are trimmed and blanks dropped. The linked set removes duplicates and keeps
        // first-seen order, which sets the key order of the "plugins" JSON.
        val referencedPluginIds = LinkedHashSet<String>()
        input.readReferencedPluginIds().map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            referencedPluginIds.add(it)
        }
        val selectedPluginIds = (input.readAgentId()
            ?.let { getReferencedPluginIds(input.readLinkType(), it) }
            ?: emptyList())
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()

        // Maps each installed plugin's identifiers to its version; the first match wins.
        val installedPluginMap = buildMap<String, String> {
            AccioWorkRuntime.instance.observeLinkSnapshot(input.readLinkType())
                .value
                ?.pluginList
                .orEmpty()
                .forEach { plugin ->
                    listOf(plugin.idCopy, plugin.pluginCode, plugin.manifestIdCopy)
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }
                        .forEach { token ->
                            putIfAbsent(token, plugin.version.trim())
                        }
                }
        }

        // The ordered flag keeps plugin entries in insertion order.
        val pluginJson = JSONObject(true)
        referencedPluginIds.forEach { pluginId ->
            val pluginMeta = JSONObject(true)
            // A referenced plugin that is not installed is sent with an empty version.
            val version = installedPluginMap[pluginId].orEmpty()
            // "default" is true only for plugins the agent itself references.
            val default = selectedPluginIds.contains(pluginId)
            pluginMeta["version"] = version
            pluginMeta["default"] = default
            pluginJson[pluginId] = pluginMeta
        }
        put("plugins", pluginJson.toJSONString())
        val pendingReference = PendingReferenceStore.matchPendingReference(
            input.readContent(),
            cacheKey(input.readLinkType(), input.readAgentId()),
            input.readOnboardingReferenceId()
        )
        if (pendingReference != null) {
            put("fromOnboardingBubble", "true")
            put("onboardingSource", pendingReference.sourceName)
            put("onboardingCategory", pendingReference.categoryName)
            put("onboardingSamplePosition", pendingReference.samplePositionValue.toString())
            // Only these tracking keys are forwarded, and any missing from the map are skipped.
            listOf(
                "componentName",
                "cardId",
                "cardPosition",
                "exposureId",
                "actionId"
            ).forEach { key ->
                pendingReference.trackingParamsMap[key]?.let { put(key, it) }
            }
        }
    }

    fun buildAgentKey(linkType: RcLinkType, agentId: String): String {
        // An unresolved scope gives an empty scope key, so the result is just "|" plus the epoch.
        // Example: "|3".
        val scopeKey = sessionStore.resolveAgentScope(linkType, agentId, true)?.cacheKey.orEmpty()
        // The space epoch is part of the key, so keys built before an epoch change never match
        // those built after it.
        return "$scopeKey|${sessionStore.spaceEpoch}"
    }

    fun getPcId(linkType: RcLinkType): String? {
        linkCoordinator.getRemoteManager(linkType).targetDeviceId2
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }
        return null
    }

    fun isRequestPending(requestId: String): Boolean =
        getManagerForRequest(requestId).sendStoredRequest(requestId)

    fun buildConversationKey(
        linkType: RcLinkType,
        agentId: String,
        conversationId: String?
    ): String {
        // A connected link uses one key per agent and ignores conversationId. Otherwise each
        // conversation gets its own key, and a null id gives "conversation:".
        val conversationKey = if (isConnected(linkType)) "agent" else "conversation:${conversationId.orEmpty()}"
        return "${buildAgentKey(linkType, agentId)}|$conversationKey"
    }

    fun hasConversation(linkType: RcLinkType, conversationId: String): Boolean {
        return linkCoordinator.getRemoteManager(linkType).containsConversation(conversationId)
    }

    fun resetLink(linkType: RcLinkType) {
        // Clears the pending note and the remembered agent for this link type only.
        linkCoordinator.getRemoteManager(linkType).setPendingNote(null)
        lastAgentStore.clearLastAgent(linkType)
    }

    fun removeClient(clientId: String) {
        // Blank ids are ignored. Map access is guarded by locking the map itself.
        if (clientId.isBlank()) return
        synchronized(callbacksByRequest) {
            callbacksByRequest.remove(clientId)
        }
    }
}
