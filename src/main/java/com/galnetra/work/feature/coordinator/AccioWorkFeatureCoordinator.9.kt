package com.galnetra.work.feature.coordinator

import com.galnetra.work.feature.FeatureKind
import com.galnetra.work.feature.FeatureSource
import com.galnetra.work.link.AccioWorkLinkCoordinator
import com.galnetra.work.link.LinkReason
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.runtime.vo.ConversationVO
import com.galnetra.work.sdk.aichat.remote.command.MetaManager
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import kotlinx.coroutines.sync.Mutex
import unnamed.FeatureBufferStore
import unnamed.FeatureCacheKeyResolver
import unnamed.FeatureResultValidator
import unnamed.ModelVO
import unnamed.PayloadItems
import unnamed.Skill
import unnamed.SkillListParser

// This file holds one part of the feature coordinator: skill refresh with its
// caching and remote fallbacks, plus helpers that filter and merge conversation
// lists and track recently used conversations.
class AccioWorkFeatureCoordinator @JvmOverloads constructor(
    private val linkCoordinator: AccioWorkLinkCoordinator,
    private val metaManager: MetaManager = MetaManager(),
    private val cacheKeyResolver: FeatureCacheKeyResolver,
    private val bufferStore: FeatureBufferStore,
    private val refreshLock: Mutex = Mutex(),
    private val agentLock: Mutex = Mutex()
) {
    private val deviceCoordinator: ListFeatureCoordinator<RcPcDevice> = createFlowCoordinator()

    private val agentCoordinator: ListFeatureCoordinator<AgentVO> = createFlowCoordinator()

    private val modelCoordinator: ListFeatureCoordinator<ModelVO> = createFlowCoordinator()

    private val bundleCoordinator: ListFeatureCoordinator<Skill> = createFlowCoordinator()

    private val conversationCoordinator: ListFeatureCoordinator<ConversationVO> = createFlowCoordinator()

    private val recentConversationIds = LinkedHashSet<String>()

    /**
     * A blank agentId returns an empty success without touching the cache, the link or the runtime
     * skill list.
     */
    suspend fun refreshSkills(linkType: RcLinkType, agentId: String): Result<List<Skill>> {
        if (agentId.isBlank()) {
            return Result.success(emptyList())
        }
        val currentScope = cacheKeyResolver.resolveAgentScopeInSpace(linkType, agentId)
        if (currentScope != null) {
            // The epoch is read before the refresh starts, so shouldDiscard compares the result
            // with the space state at request time.
            val currentEpoch = cacheKeyResolver.getSpaceEpoch()
            return bundleCoordinator.refresh(
                selectionKey = currentScope,
                decodeCached = { bytes ->
                    bufferStore.decodeBytes(bytes)?.let { SkillListParser.parseSkills(it) }
                },
                returnStaleIfRefreshing = true,
                fetchSource = FeatureSource.COMMAND,
                commandFetch = {
                    runCatching {
                        val context = linkCoordinator.ensureWsReady(linkType, LinkReason.UNKNOWN).getOrThrow()
                        val response = context.readManager().getSkillList(agentId).getOrThrow()
                        val result = FeatureResultValidator.requireValidResult(response.data?.result, "skill.list")
                        // Hidden skills are dropped before serializing, so the cached bytes hold
                        // only visible skills.
                        val bundles = SkillListParser.parseSkills(result).filter { it.isVisible() }
                        PayloadItems(bundles, toBytes(JSON.toJSONString(bundles)))
                    }
                },
                vpsFetch = if (linkType == RcLinkType.VPS) {
                    suspend {
                        runCatching {
                            val result = metaManager.querySkills("0", null).getOrThrow()
                            val validated = FeatureResultValidator.requireValidListResult(result.dataRaw, "meta.skill.list")
                            val bundles = SkillListParser.parseSkills(validated).filter { it.isVisible() }
                            PayloadItems(bundles, toBytes(JSON.toJSONString(bundles)))
                        }
                    }
                } else {
                    null
                },
                shouldDiscard = {
                    isPluginSelectionCurrent(linkType, agentId, currentScope, currentEpoch)
                },
                updateValue = { bundles, _ ->
                    AccioWorkRuntime.updateSkills(linkType, agentId, bundles)
                }
            )
        }

        // This path runs when the agent has no scope in the current space; a cache miss falls
        // through to the remote fallback.
        val loaded = loadWithCache(keyForDisplay = { resolveSelectionKey(linkType, agentId) }) { bytes ->
            val text = bufferStore.decodeBytes(bytes) ?: return@loadWithCache null
            SkillListParser.parseSkills(text)
        }
        if (loaded == null) {
            return fetchRemoteFallback(FeatureKind.SKILL, linkType)
        }
        // The scope is resolved again because it may have appeared while the cache was loading;
        // the runtime is updated only if there is still none.
        if (cacheKeyResolver.resolveAgentScopeInSpace(linkType, agentId) == null) {
            AccioWorkRuntime.updateSkills(linkType, agentId, loaded)
        }
        return Result.success(loaded)
    }

    fun extractListJson(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.startsWith("[")) return trimmed
        // Input that is neither an array nor an object yields "[]", and so does any parse failure.
        if (!trimmed.startsWith("{")) return "[]"
        return runCatching {
            val obj = JSON.parseObject(trimmed) ?: return "[]"
            // The nested "data" object is used only if it holds an array under a known key or has
            // "total"; otherwise keys are read from the top level. For example,
            // {"data":{"list":[1]}} gives "[1]".
            val root = (obj.get("data") as? JSONObject)?.takeIf { data ->
                DATA_KEYS.any { data[it] is JSONArray } || data.containsKey("total")
            } ?: obj
            DATA_KEYS.firstNotNullOfOrNull { key ->
                root.get(key)?.let { JSON.toJSONString(it) }?.trim()?.takeIf { it.startsWith("[") }
            } ?: "[]"
        }.getOrDefault("[]")
    }

    fun filterHiddenConversations(items: List<ConversationVO>): List<ConversationVO> {
        if (recentConversationIds.isEmpty()) return items
        return items.filterNot { recentConversationIds.contains(it.id) }
    }

    fun hasPendingRefresh(): Boolean = AccioWorkRuntime.isDeviceConnectable()

    fun mergeConversations(
        pageItems: List<ConversationVO>,
        existing: List<ConversationVO>
    ): List<ConversationVO> {
        if (existing.isEmpty()) return pageItems
        // Page items replace existing entries with the same id, then the merged list is re-sorted.
        val pageIds = pageItems.asSequence().map { it.id }.toHashSet()
        val older = existing.filterNot { pageIds.contains(it.id) }
        return (pageItems + older).sortedWith(FeatureClients.NEWEST_FIRST_CONVERSATION_COMPARATOR)
    }

    fun markConversationRecent(conversationId: String) {
        // Removing before adding moves the id to the end of insertion order, so the front of the
        // set is always the oldest.
        recentConversationIds.remove(conversationId)
        recentConversationIds.add(conversationId)
        // At most 200 ids are kept, and the oldest are evicted first.
        while (recentConversationIds.size > 200) {
            val oldest = recentConversationIds.firstOrNull() ?: break
            recentConversationIds.remove(oldest)
        }
    }

    companion object {
        private const val TAG = "AccioWork-FeatureCoordinator"
        val DATA_KEYS = listOf(
            "list",
            "data",
            "items",
            "conversations",
            "result"
        )
    }
}
