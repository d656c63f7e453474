package com.galnetra.work.feature.coordinator

import com.galnetra.work.feature.FeatureKind
import com.galnetra.work.feature.FeatureSource
import com.galnetra.work.feature.cache.FeatureCacheStore
import com.galnetra.work.link.AccioWorkLinkCoordinator
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.runtime.vo.ConversationVO
import com.galnetra.work.sdk.aichat.remote.command.MetaManager
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.alibaba.fastjson.JSON

import java.nio.charset.StandardCharsets

import kotlinx.coroutines.sync.Mutex

import unnamed.AgentListCodec
import unnamed.AiChatLinkResolver
import unnamed.ComposePluginItem
import unnamed.FeatureCacheKey
import unnamed.FeatureStateStore
import unnamed.LanguageManager
import unnamed.ModelVO
import unnamed.PageEndChecker
import unnamed.RequestTrace
import unnamed.Skill
import unnamed.WorkspaceRuntimeTracker

class AccioWorkFeatureCoordinator(
    private val linkCoordinator: AccioWorkLinkCoordinator,
    private val metaManager: MetaManager,
    private val scopeResolver: AiChatLinkResolver,
    private val cacheStore: FeatureCacheStore,
    private val stateStore: FeatureStateStore,
    private val pendingRegistry: PendingFeatureRefreshRegistry,
) {
    private companion object {
        const val LOG_TAG = "AccioWork-FeatureCoordinator"
        const val DEFAULT_PAGE_SIZE = 20
        const val DEFAULT_PAGE_LIMIT = 200
        const val DEFAULT_PAGE_INDEX = 1
        const val LIST_PAGE_LIMIT = 200
        const val DEFAULT_KEY = "0"
        val LIST_KEYS = listOf("list", "data", "items", "conversations", "result")
    }

    private val agentLock = Mutex()
    private val refreshLock = Mutex()
    private val authoritativeMutex = Mutex()
    private val agentCatalogMutex = Mutex()
    private val activeAccountKeys: MutableSet<String> = linkedSetOf()

    /**
     * Every list coordinator shares the same cache, state and pending-refresh stores and differs
     * only in its decoder.
     */
    private val devices =
        ListFeatureCoordinator<RcPcDevice>(cacheStore, stateStore, pendingRegistry, 1, this::decodeDevices)
    private val agents =
        ListFeatureCoordinator<AgentVO>(cacheStore, stateStore, pendingRegistry, 1, AgentListCodec::decodeAgents)
    private val models =
        ListFeatureCoordinator<ModelVO>(cacheStore, stateStore, pendingRegistry, 1, this::decodeModels)
    private val skills =
        ListFeatureCoordinator<Skill>(cacheStore, stateStore, pendingRegistry, 1, this::decodeSkills)
    private val plugins =
        ListFeatureCoordinator<ComposePluginItem>(cacheStore, stateStore, pendingRegistry, 1, this::parseEnvelopeList)
    private val pluginSelections =
        ListFeatureCoordinator<String>(cacheStore, stateStore, pendingRegistry, 1, this::decodeStringList)
    private val conversationLock = Mutex()
    private val recentConversationIds = linkedSetOf<String>()

    private val conversations =
        ListFeatureCoordinator<ConversationVO>(cacheStore, stateStore, pendingRegistry, 1, this::decodeConversations)

    /**
     * Reads only the cached payload for the conversation scope and decodes it with the same
     * decoder the conversations coordinator uses.
     */
    suspend fun peekConversationsFromDisk(linkType: RcLinkType): List<ConversationVO> =
        readCachedPayload(
            { scopeResolver.resolveFeatureScope(linkType, FeatureKind.CONVERSATION) },
            this::decodeConversations,
        )

    fun applyCommandAgentsIfComplete(
        linkType: RcLinkType,
        initialKey: String?,
        initialEpoch: Long,
        outcome: AgentPageResult,
        fetchedCount: Int,
        allAuthoritative: Boolean,
    ): Boolean {
        // Command results apply only when the request had a scope key, came from COMMAND, and the
        // page-end check says the list is complete; partial or cached outcomes fall through to
        // false.
        if (initialKey != null && outcome.source == FeatureSource.COMMAND &&
            PageEndChecker.isComplete(allAuthoritative, outcome.hasMore, fetchedCount, outcome.pageSize)
        ) {
            // The scope key and epoch are compared with the values captured when the request
            // started, so a result that arrives after a link or scope switch is dropped.
            if (scopeResolver.currentFeatureScope(linkType, FeatureKind.AGENT)?.cacheKey == initialKey &&
                scopeResolver.currentEpoch() == initialEpoch
            ) {
                // A failed result returns false without syncing, so the runtime keeps its previous
                // agent list.
                val agentList = outcome.result.getOrNull() ?: return false
                AccioWorkRuntime.syncAgents(linkType, agentList, "command", authoritative = true)
                return true
            }
        }
        return false
    }

    /**
     * All checks must hold: same scope key, same epoch, same language, and, only when agentId is
     * non-blank, the same remote agent. A blank agentId skips the agent check.
     */
    private fun isAgentRequestCurrent(
        linkType: RcLinkType,
        scope: FeatureCacheKey,
        epoch: Long,
        language: String?,
        agentId: String,
    ): Boolean =
        scopeResolver.currentFeatureScope(linkType, FeatureKind.AGENT)?.cacheKey == scope.cacheKey &&
            scopeResolver.currentEpoch() == epoch &&
            LanguageManager.currentLanguage() == language &&
            (agentId.isBlank() || linkCoordinator.getRemoteManager(linkType).currentAgentId() == agentId)

    // Records a discard event on the trace when the request's scope is no longer current.
    private fun keepIfRequestCurrent(
        isRequestCurrent: () -> Boolean,
        trace: RequestTrace.Span,
        capturedGeneration: Long,
    ): Boolean {
        // The predicate is evaluated once, so the discard event and the return value always agree.
        val current = isRequestCurrent()
        if (!current) {
            trace.event(
                "discarded",
                mapOf(
                    "reason" to "scope_changed",
                    "layer" to "feature",
                    "capturedGeneration" to capturedGeneration.toString(),
                    "currentGeneration" to scopeResolver.currentEpoch().toString(),
                ),
            )
        }
        return current
    }

    /**
     * Conversation payloads are persisted without a currency check, unlike agent snapshots.
     */
    private fun onConversationPayload(scope: FeatureCacheKey, linkType: RcLinkType, payload: ByteArray) {
        persistConversationPayload(payload, scope, linkType)
    }

    private fun onAgentPayload(
        isRequestCurrent: () -> Boolean,
        agentId: String,
        linkType: RcLinkType,
        scope: FeatureCacheKey,
        language: String?,
        pageIndex: Int,
        payload: ByteArray,
    ) {
        // Snapshots are recorded only for a still-current request with a non-blank agent id.
        if (isRequestCurrent() && !agentId.isBlank()) {
            val envelope = AgentListCodec.parseEnvelope(payload)
            if (envelope != null) {
                WorkspaceRuntimeTracker.recordAgentSnapshot(envelope, linkType, agentId, scope.scopeId, language)
            } else if (pageIndex == 0) {
                WorkspaceRuntimeTracker.recordAgentSnapshotMissing(linkType, agentId, scope.scopeId, language)
            }
        }
    }

    private fun applyAgents(
        linkType: RcLinkType,
        trace: RequestTrace.Span,
        agentList: List<AgentVO>,
        source: FeatureSource,
    ) {
        // The source name is lowercased into the sync label, for example COMMAND becomes
        // "command", the same label the command path passes.
        AccioWorkRuntime.syncAgents(linkType, agentList, source.name.lowercase(), trace)
    }

    private fun isConversationScopeCurrent(linkType: RcLinkType, scope: FeatureCacheKey, epoch: Long): Boolean =
        scopeResolver.currentFeatureScope(linkType, FeatureKind.CONVERSATION)?.cacheKey == scope.cacheKey &&
            scopeResolver.currentEpoch() == epoch

    private fun resolveAgentScope(linkType: RcLinkType): FeatureCacheKey? =
        scopeResolver.resolveFeatureScope(linkType, FeatureKind.AGENT)

    /**
     * Device scope is matched by cache key alone, with no epoch check.
     */
    private fun isDeviceScopeCurrent(scope: FeatureCacheKey): Boolean =
        scopeResolver.currentDeviceScope()?.cacheKey == scope.cacheKey

    private fun applyDevices(deviceList: List<RcPcDevice>, source: FeatureSource) {
        AccioWorkRuntime.updateDevices(deviceList)
    }

    private fun resolveScopeByKey(linkType: RcLinkType, key: String): FeatureCacheKey? =
        scopeResolver.resolveScopeForKey(linkType, key, true)

    /**
     * Any parse failure or non-numeric value makes the whole map null instead of a partial map.
     * Fractions are truncated, so 2.9 becomes 2.
     */
    private fun decodeCountMap(payload: ByteArray): Map<String, Int>? =
        runCatching {
            JSON.parseObject(String(payload, StandardCharsets.UTF_8))
                .mapValues { (it.value as Number).toInt() }
        }.getOrNull()

    private fun resolveNestedScopeForKey(linkType: RcLinkType, key: String): FeatureCacheKey? =
        scopeResolver.resolveNestedScope(linkType, key, true)

    private fun isModelScopeCurrent(linkType: RcLinkType, scope: FeatureCacheKey, epoch: Long): Boolean =
        scopeResolver.currentFeatureScope(linkType, FeatureKind.MODEL)?.cacheKey == scope.cacheKey &&
            scopeResolver.currentEpoch() == epoch

    private fun applyModels(linkType: RcLinkType, modelList: List<ModelVO>, source: FeatureSource) {
        AccioWorkRuntime.updateModels(linkType, modelList)
    }

    /**
     * The nested scope is resolved again here instead of being read from a current-scope lookup,
     * and then compared by cache key and epoch.
     */
    private fun isNestedScopeCurrent(linkType: RcLinkType, key: String, scope: FeatureCacheKey, epoch: Long): Boolean =
        scopeResolver.resolveNestedScope(linkType, key)?.cacheKey == scope.cacheKey &&
            scopeResolver.currentEpoch() == epoch

    private fun resolvePluginScope(linkType: RcLinkType): FeatureCacheKey? =
        scopeResolver.resolveFeatureScope(linkType, FeatureKind.PLUGIN)

    private fun isPluginScopeCurrent(linkType: RcLinkType, scope: FeatureCacheKey, epoch: Long): Boolean =
        scopeResolver.currentFeatureScope(linkType, FeatureKind.PLUGIN)?.cacheKey == scope.cacheKey &&
            scopeResolver.currentEpoch() == epoch

    private fun applyPlugins(linkType: RcLinkType, pluginList: List<ComposePluginItem>, source: FeatureSource) {
        AccioWorkRuntime.updatePlugins(linkType, pluginList)
    }

    private fun resolveSkillScope(linkType: RcLinkType, agentId: String): FeatureCacheKey? =
        scopeResolver.resolveSkillScope(linkType, agentId)

    private fun isSkillScopeCurrent(linkType: RcLinkType, agentId: String, scope: FeatureCacheKey, epoch: Long): Boolean =
        scopeResolver.currentSkillScope(linkType, agentId)?.cacheKey == scope.cacheKey &&
            scopeResolver.currentEpoch() == epoch

    private fun applySkills(linkType: RcLinkType, agentId: String, skillList: List<Skill>, source: FeatureSource) {
        AccioWorkRuntime.updateSkills(linkType, agentId, skillList)
    }

}
