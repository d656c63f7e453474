package com.galnetra.work.feature.coordinator

import com.galnetra.work.feature.FeatureKind
import com.galnetra.work.feature.FeatureSource
import com.galnetra.work.link.LinkReason
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.runtime.vo.ConversationVO
import com.galnetra.work.sdk.aichat.remote.command.MetaManager
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.alibaba.fastjson.JSON
import kotlinx.coroutines.sync.Mutex
import unnamed.CatalogItem
import unnamed.Codec
import unnamed.CommandResultReader
import unnamed.ConversationConverter
import unnamed.FeatureCache
import unnamed.FeatureStateStore
import unnamed.ModelListParser
import unnamed.ModelVO
import unnamed.PayloadItems
import unnamed.PluginListParser
import unnamed.Skill

// Shared state fields plus the cache-backed loaders, refresh routines and
// payload parsers for agents, group counts, devices, models, plugin
// selections and conversations.
class AccioWorkFeatureCoordinator {
    private class NewestFirstConversationComparator : Comparator<ConversationVO> {
        override fun compare(
            left: ConversationVO,
            right: ConversationVO
        ): Int {
            // A missing updateTime counts as 0, so those conversations sort as the oldest. Equal
            // times fall back to id, descending, so the order stays the same from one run to the
            // next.
            val byUpdatedAt = (right.updateTime ?: 0L).compareTo(left.updateTime ?: 0L)
            return if (byUpdatedAt != 0) byUpdatedAt else right.id.compareTo(left.id)
        }
    }

    companion object {
        fun listKeys(): List<String> = getListKeys()
    }

    val metaManager: MetaManager
    val cache: FeatureCache
    val featureStore: FeatureStateStore
    val pendingRegistry: PendingFeatureRefreshRegistry
    val featureLoadMutex: Mutex
    val featureStoreMutex: Mutex
    val pendingRefreshMutex: Mutex
    val accountMutex: Mutex
    val devicesCoordinator: ListFeatureCoordinator<RcPcDevice>
    val agentsCoordinator: ListFeatureCoordinator<AgentVO>
    val modelsCoordinator: ListFeatureCoordinator<ModelVO>
    val skillsCoordinator: ListFeatureCoordinator<Skill>
    val catalogCoordinator: ListFeatureCoordinator<CatalogItem>
    val pluginSelectionCoordinator: ListFeatureCoordinator<String>
    val conversationsCoordinator: ListFeatureCoordinator<ConversationVO>

    suspend fun loadCachedAgents(linkType: RcLinkType): List<AgentVO>? = loadWithCache(
        { resolveAgentKey(linkType) },
        Codec::agents,
    )

    suspend fun loadCachedGroupCounts(
        linkType: RcLinkType,
        group: String?,
    ): Map<String, Int>? = loadWithCache(
        { resolveDeviceKey(linkType, group) },
        { parseIntMap(it) },
    )

    suspend fun refreshDevices(trigger: String?): Result<List<RcPcDevice>> =
        fetchDevices(trigger).toResult()

    suspend fun loadCachedPluginSelection(
        linkType: RcLinkType,
        conversationId: String,
    ): List<String>? = loadWithCache(
        { resolveModelKey(linkType, conversationId) },
        ::decodePluginSelection,
    )

    suspend fun refreshModels(linkType: RcLinkType): Result<List<ModelVO>> {
        val kind = FeatureKind.MODEL
        // Without a resolved scope, the refresh skips the cache coordinator and uses the remote
        // fallback.
        val scope = cache.resolveFeatureScope(linkType, kind)
            ?: return fetchRemoteFallback(kind, linkType)
        // The epoch is read before the remote call, so the currency check compares against the
        // state when this refresh began.
        val epoch = cache.currentEpoch()
        return modelsCoordinator.refresh(
            scope,
            ::parseModels,
            false,
            FeatureSource.COMMAND,
            {
                // Link or command failures become a failed Result instead of escaping the refresh
                // lambda.
                runCatching {
                    val link = linkCoordinator
                        .awaitDispatchReady(linkType, LinkReason.UNKNOWN)
                        .getOrThrow()
                    val response = link.manager.listModels().getOrThrow()
                    val payload = ModelListParser.normalizePayload(
                        CommandResultReader.text(response.data?.result, "model.list")
                    )
                    // The normalized payload is both parsed and stored, so cached bytes match what
                    // the parser received.
                    PayloadItems(ModelListParser.parse(payload), toBytes(payload))
                }
            },
            null,
            { isModelCurrent(linkType, scope, epoch) },
        ) { list, source -> updateModels(linkType, list, source) }
    }

    /**
     * The account is dropped from all seven list coordinators. A new coordinator must be added
     * here and in clearAll.
     */
    fun clearAccount(accountKey: String) {
        devicesCoordinator.remove(accountKey)
        agentsCoordinator.remove(accountKey)
        modelsCoordinator.remove(accountKey)
        skillsCoordinator.remove(accountKey)
        catalogCoordinator.remove(accountKey)
        pluginSelectionCoordinator.remove(accountKey)
        conversationsCoordinator.remove(accountKey)
    }

    fun clearAll() {
        devicesCoordinator.clear()
        agentsCoordinator.clear()
        modelsCoordinator.clear()
        skillsCoordinator.clear()
        catalogCoordinator.clear()
        pluginSelectionCoordinator.clear()
        conversationsCoordinator.clear()
    }

    suspend fun flushPendingRefresh() {
        // refreshAll runs only when something is pending.
        if (hasPendingRefresh()) {
            pendingRegistry.refreshAll()
        }
    }

    // Keeps at most 200 conversations, newest first.
    fun limitConversations(conversations: List<ConversationVO>): List<ConversationVO> =
        if (conversations.size <= 200) {
            // At 200 or fewer the list comes back in its input order, not sorted newest first.
            conversations
        } else {
            // Sorting happens only over the limit. With 250 items, the 200 newest are kept and the
            // 50 oldest dropped.
            conversations
                .sortedWith(NewestFirstConversationComparator())
                .take(200)
        }

    suspend fun refreshPluginSelection(
        linkType: RcLinkType,
        conversationId: String,
    ): Result<List<String>> {
        // A blank conversation id succeeds with an empty list and never touches the cache or the
        // link.
        if (conversationId.isBlank()) return Result.success(emptyList())
        val scope = cache.resolveStrictAgentScope(linkType, conversationId)
            ?: return fetchRemoteFallback(FeatureKind.PLUGIN_SELECTION, linkType)
        val epoch = cache.currentEpoch()
        return pluginSelectionCoordinator.refresh(
            scope,
            ::decodePluginSelection,
            false,
            FeatureSource.REFERENCED_COMMAND,
            {
                runCatching {
                    val link = linkCoordinator
                        .awaitDispatchReady(linkType, LinkReason.UNKNOWN)
                        .getOrThrow()
                    val response = link.manager.pluginReferencedList(conversationId).getOrThrow()
                    val selections = PluginListParser.parsePluginIds(
                        CommandResultReader.text(response.data?.result, "plugin.referenced.list")
                    )
                    // The cached bytes are the JSON of the parsed ids, not the raw command text.
                    val payload: String = JSON.toJSONString(selections)
                    PayloadItems(selections, toBytes(payload))
                }
            },
            null,
            { isSkillCurrent(linkType, conversationId, scope, epoch) },
        ) { list, source -> ignoreSkillSnapshot(list, source) }
    }

    /**
     * Any decode or conversion error yields null rather than throwing. A null parsed array becomes
     * an empty list.
     */
    fun parseConversations(payload: ByteArray): List<ConversationVO>? = runCatching {
        ConversationConverter.convert(
            JSON.parseArray(payload.decodePayload(), ConversationVO::class.java) ?: emptyList()
        )
    }.getOrNull()

    fun parseDevices(payload: ByteArray): List<RcPcDevice>? = runCatching {
        JSON.parseArray(payload.decodePayload(), RcPcDevice::class.java)
    }.getOrNull()

    fun parseModels(payload: ByteArray): List<ModelVO>? = runCatching {
        ModelListParser.parse(payload.decodePayload())
    }.getOrNull()
}
