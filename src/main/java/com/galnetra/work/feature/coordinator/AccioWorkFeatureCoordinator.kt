/*
 * Loads, caches and publishes the lists a remote work link needs: agents, PC devices, models,
 * skills, plugins, per-conversation plugin selections, conversations and conversation counts. Each
 * refresh resolves a cache scope through scopeResolver and records the space epoch. It then passes
 * a command fetch, an optional VPS meta fetch, a staleness check and a publish callback to that
 * feature's ListFeatureCoordinator; all of these coordinators share cacheStore, stateStore and
 * pendingRegistry. Fetched results are kept only while the scope's cache key, and for most
 * features the space epoch, still match what was captured at the start. The agent catalog is paged
 * 20 items at a time under agentCatalogMutex, and its stored payloads carry a target id, language
 * and digest that handleIncomingPayload feeds into ConversationOptionsCache.
 */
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
import unnamed.Skill
import unnamed.WorkspaceRuntimeTracker
import kotlinx.coroutines.sync.withLock
import com.galnetra.work.link.LinkReason
import java.util.Locale
import unnamed.AgentPageMerger
import unnamed.AgentPayloadCodec
import unnamed.ConversationOptionsCache
import unnamed.FeatureResultValidator
import unnamed.PayloadItems
import unnamed.FeatureCacheEntry
import unnamed.ResourceState
import com.galnetra.work.history.HistoryMessagePrefetchCoordinator
import com.galnetra.work.history.HistoryPrefetchScope
import com.galnetra.work.session.AccioWorkServices
import kotlin.Result
import unnamed.ConversationConverter
import unnamed.ConversationListInput
import unnamed.FeatureResult
import unnamed.FeatureCache
import unnamed.ModelListParser
import unnamed.PluginListParser
import unnamed.SkillListParser
import unnamed.AgentPayloadCodec as Codec2
import unnamed.DplLogger
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.galnetra.work.feature.cache.FeatureCacheWriteResult
import javax.inject.Inject
import javax.inject.Singleton
import unnamed.FeatureCacheKey as FeatureScopeKey
import com.galnetra.work.sdk.aichat.remote.telemetry.WorkTelemetry
import unnamed.FeatureCacheKey as FeatureScope

/**
 * cacheStore, stateStore and pendingRegistry are shared by every list coordinator built below, and
 * methods of this class also read and write them directly, so both sides work on the same entries
 * for a given scope key.
 */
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
        /**
         * extractListJson probes these keys in this order and returns the first value that
         * serializes to a JSON array, so a payload holding both "list" and "items" yields the
         * "list" array.
         */
        val LIST_KEYS = listOf("list", "data", "items", "conversations", "result")
        val names: List<String> = listOf(
            FeatureNames.DEVICES,
            FeatureNames.MODELS,
            FeatureNames.BUNDLES,
            FeatureNames.CONVERSATIONS,
        )

        // The two joined pieces' companions each had a names getter; this one gets its own JVM name.
        @JvmName("getTextNames")
        fun getNames(): List<String> = listOf(
            DpaiTextConstants.AI_CHAT_REMOTE_COMMAND,
            DpaiTextConstants.AGENT_PLATFORM,
        )
    }

    /**
     * Guards activeAccountKeys. migrateLegacyAgentCache holds it across its whole check-and-copy,
     * and clearCache takes it to empty the set, so a migration cannot run against a half-cleared
     * set.
     */
    private val agentLock = Mutex()
    private val refreshLock = Mutex()
    /**
     * Held by ensureAgentDisplayCatalog across its cache read and optional meta query, so two
     * idle-link fills for display cannot interleave their runtime updates.
     */
    private val authoritativeMutex = Mutex()
    /**
     * Serializes refreshAgentCatalog and refreshAgentCatalogAuthoritatively, so only one paging
     * run at a time calls refreshAgentsPageLocked, whose command fetch merges with the scope's
     * current snapshot.
     */
    private val agentCatalogMutex = Mutex()
    /**
     * Holds the cache keys for which a legacy agent cache migration has been attempted. A key is
     * removed again when its attempt goes stale or its write is not WRITTEN, so that key can be
     * tried later.
     */
    private val activeAccountKeys: MutableSet<String> = linkedSetOf()

    /**
     * Device list coordinator; its decoder parseDevices returns null for malformed payloads rather
     * than throwing.
     */
    private val devices =
        ListFeatureCoordinator<RcPcDevice>(cacheStore, stateStore, pendingRegistry, 1, this::parseDevices)
    /**
     * Agent coordinator; its decoder is the same AgentListCodec.decodeAgents that loadCachedAgents
     * uses for display reads.
     */
    private val agents =
        ListFeatureCoordinator<AgentVO>(cacheStore, stateStore, pendingRegistry, 1, AgentListCodec::decodeAgents)
    private val models =
        ListFeatureCoordinator<ModelVO>(cacheStore, stateStore, pendingRegistry, 1, this::parseModels)
    /**
     * Skill coordinator that decodes with decodeFilteredItems, which keeps only enabled skills,
     * whereas the fetches in refreshSkills filter on isVisible.
     */
    private val skills =
        ListFeatureCoordinator<Skill>(cacheStore, stateStore, pendingRegistry, 1, this::decodeFilteredItems)
    private val plugins =
        ListFeatureCoordinator<ComposePluginItem>(cacheStore, stateStore, pendingRegistry, 1, this::decodePluginList)
    /**
     * Holds per-conversation plugin id lists; refreshPluginSelection keys them by conversation id
     * through resolveStrictAgentScope.
     */
    private val pluginSelections =
        ListFeatureCoordinator<String>(cacheStore, stateStore, pendingRegistry, 1, this::decodeStringList)
    /**
     * Serializes refreshConversations, removeConversation and overwriteConversations, so their
     * read-modify-write steps on the conversation scope do not interleave.
     */
    private val conversationLock = Mutex()
    /**
     * Holds the ids passed to removeConversation, oldest first. filterHiddenConversations drops
     * them from later pages and overwrites, and markConversationRecent caps the set at 200 ids.
     */
    private val recentConversationIds = linkedSetOf<String>()

    /**
     * Conversation list coordinator; the payloads this class writes for it are JSON arrays of
     * ConversationVO, which parseConversations reads back through ConversationConverter.
     */
    private val conversations =
        ListFeatureCoordinator<ConversationVO>(cacheStore, stateStore, pendingRegistry, 1, this::parseConversations)

    /**
     * Returns the display-scoped conversations, preferring the in-memory snapshot over cached
     * bytes as readDisplayCache does. An unresolved scope, a decode failure, a scope or epoch
     * change during the read, or no data at all each give an empty list instead of null.
     */
    suspend fun peekConversationsFromDisk(linkType: RcLinkType): List<ConversationVO> =
        readDisplayCache(
            { scopeResolver.resolveFeatureScope(linkType, FeatureKind.CONVERSATION) },
            this::parseConversations,
        ).orEmpty()

    /**
     * Publishes the last page's agents as a complete authoritative catalog only when all of these
     * hold: a cache key was captured before paging, and the last page came from COMMAND.
     * PageEndChecker.isLastPage must also agree, given the page's raw count, the running total and
     * the reported total. Finally, the agent scope key and space epoch must still equal the
     * captured ones. Returns true only after updateAgents ran; a failed last-page result returns
     * false without publishing.
     */
    fun applyCommandAgentsIfComplete(
        linkType: RcLinkType,
        initialKey: String?,
        initialEpoch: Long,
        outcome: AgentPageOutcome,
        fetchedCount: Int,
        allAuthoritative: Boolean,
    ): Boolean {
        if (initialKey != null && outcome.source == FeatureSource.COMMAND &&
            PageEndChecker.isLastPage(allAuthoritative, outcome.pageRawCount, fetchedCount, outcome.total)
        ) {
            if (scopeResolver.resolveFeatureScope(linkType, FeatureKind.AGENT)?.cacheKey == initialKey &&
                scopeResolver.currentSpaceEpoch() == initialEpoch
            ) {
                val agentList = outcome.result.getOrNull() ?: return false
                AccioWorkRuntime.updateAgents(linkType, agentList, "command", null, isAuthoritativeComplete = true)
                return true
            }
        }
        return false
    }

    /**
     * A request stays current only while the agent scope resolves to the same cache key, the space
     * epoch is unchanged, and the app language equals the one sent with the request. Unless
     * agentId is blank, the link must also still target that device id, so switching language
     * mid-fetch discards the page.
     */
    private fun isAgentRequestCurrent(
        linkType: RcLinkType,
        scope: FeatureCacheKey,
        epoch: Long,
        language: String?,
        agentId: String,
    ): Boolean =
        scopeResolver.resolveFeatureScope(linkType, FeatureKind.AGENT)?.cacheKey == scope.cacheKey &&
            scopeResolver.currentSpaceEpoch() == epoch &&
            LanguageManager.currentLanguage() == language &&
            (agentId.isBlank() || linkCoordinator.getRemoteManager(linkType).getTargetDeviceId() == agentId)

    // Records a discard event on the trace when the request's scope is no longer current.
    private fun keepIfRequestCurrent(
        isRequestCurrent: () -> Boolean,
        trace: WorkspaceRuntimeTracker.SnapshotTrace,
        capturedGeneration: Long,
    ): Boolean {
        // Evaluated once; the discard stage records both the captured and the live epoch, so a
        // trace shows that the space moved on.
        val current = isRequestCurrent()
        if (!current) {
            trace.recordStage(
                "discarded",
                mapOf(
                    "reason" to "scope_changed",
                    "layer" to "feature",
                    "capturedGeneration" to capturedGeneration.toString(),
                    "currentGeneration" to scopeResolver.currentSpaceEpoch().toString(),
                ),
            )
        }
        return current
    }

    private suspend fun onConversationPayload(scope: FeatureCacheKey, linkType: RcLinkType, payload: ByteArray) {
        persistConversationPayload(payload, scope, linkType)
    }

    /**
     * Records the agent snapshot trace for an incoming payload only while the request is current
     * and a target device id is known. A payload without an envelope is reported missing only for
     * page 0, so later pages that carry no envelope do not log misses.
     */
    private fun onAgentPayload(
        isRequestCurrent: () -> Boolean,
        agentId: String,
        linkType: RcLinkType,
        scope: FeatureCacheKey,
        language: String?,
        pageIndex: Int,
        payload: ByteArray,
    ) {
        if (isRequestCurrent() && !agentId.isBlank()) {
            val envelope = AgentListCodec.parseEnvelope(payload)
            if (envelope != null) {
                WorkspaceRuntimeTracker.recordAgentSnapshot(envelope, linkType, agentId, scope.scopeKey, language)
            } else if (pageIndex == 0) {
                WorkspaceRuntimeTracker.recordAgentSnapshotMissing(linkType, agentId, scope.scopeKey, language)
            }
        }
    }

    /**
     * Publishes with the source name in lower case, e.g. FeatureSource.COMMAND becomes "command".
     * isAuthoritativeComplete stays false here; only applyCommandAgentsIfComplete marks a catalog
     * complete.
     */
    private fun applyAgents(
        linkType: RcLinkType,
        trace: WorkspaceRuntimeTracker.SnapshotTrace,
        agentList: List<AgentVO>,
        source: FeatureSource,
    ) {
        AccioWorkRuntime.updateAgents(linkType, agentList, source.name.lowercase(), trace, false)
    }

    /**
     * Used by refreshConversations: the captured conversation scope must still be what the link
     * resolves to, and the space epoch must be unchanged.
     */
    private fun isConversationScopeCurrent(linkType: RcLinkType, scope: FeatureCacheKey, epoch: Long): Boolean =
        scopeResolver.resolveFeatureScope(linkType, FeatureKind.CONVERSATION)?.cacheKey == scope.cacheKey &&
            scopeResolver.currentSpaceEpoch() == epoch

    private fun resolveAgentScope(linkType: RcLinkType): FeatureCacheKey? =
        scopeResolver.resolveFeatureScope(linkType, FeatureKind.AGENT)

    /**
     * The device scope is the account-wide default scope. Unlike the other checks, no space epoch
     * is compared, so only a different default cache key discards a device result.
     */
    private fun isDeviceScopeCurrent(scope: FeatureCacheKey): Boolean =
        scopeResolver.resolveDefaultScope()?.cacheKey == scope.cacheKey

    private fun applyDevices(deviceList: List<RcPcDevice>, source: FeatureSource) {
        AccioWorkRuntime.updateDevices(deviceList)
    }

    private fun resolveScopeByKey(linkType: RcLinkType, key: String): FeatureCacheKey? =
        scopeResolver.resolveScopeForKey(linkType, key, true)

    /**
     * Parses a JSON object of counts, where each value must be a Number and is truncated with
     * toInt, so {"a":3,"b":2.7} becomes a=3, b=2. A non-object payload, or any null or non-numeric
     * value, makes the whole map null rather than partial.
     */
    private fun decodeCountMap(payload: ByteArray): Map<String, Int>? =
        runCatching {
            JSON.parseObject(String(payload, StandardCharsets.UTF_8))
                .mapValues { (it.value as Number).toInt() }
        }.getOrNull()

    private fun resolveNestedScopeForKey(linkType: RcLinkType, key: String): FeatureCacheKey? =
        scopeResolver.resolveNestedScope(linkType, key, true)

    /**
     * Model results are kept while the model scope key and space epoch match the ones captured in
     * refreshModels.
     */
    private fun isModelScopeCurrent(linkType: RcLinkType, scope: FeatureCacheKey, epoch: Long): Boolean =
        scopeResolver.resolveFeatureScope(linkType, FeatureKind.MODEL)?.cacheKey == scope.cacheKey &&
            scopeResolver.currentSpaceEpoch() == epoch

    private fun applyModels(linkType: RcLinkType, modelList: List<ModelVO>, source: FeatureSource) {
        AccioWorkRuntime.updateModels(linkType, modelList)
    }

    private fun isNestedScopeCurrent(linkType: RcLinkType, key: String, scope: FeatureCacheKey, epoch: Long): Boolean =
        scopeResolver.resolveNestedScope(linkType, key)?.cacheKey == scope.cacheKey &&
            scopeResolver.currentSpaceEpoch() == epoch

    private fun resolvePluginScope(linkType: RcLinkType): FeatureCacheKey? =
        scopeResolver.resolveFeatureScope(linkType, FeatureKind.PLUGIN)

    private fun isPluginScopeCurrent(linkType: RcLinkType, scope: FeatureCacheKey, epoch: Long): Boolean =
        scopeResolver.resolveFeatureScope(linkType, FeatureKind.PLUGIN)?.cacheKey == scope.cacheKey &&
            scopeResolver.currentSpaceEpoch() == epoch

    private fun applyPlugins(linkType: RcLinkType, pluginList: List<ComposePluginItem>, source: FeatureSource) {
        AccioWorkRuntime.updatePlugins(linkType, pluginList)
    }

    private fun resolveSkillScope(linkType: RcLinkType, agentId: String): FeatureCacheKey? =
        scopeResolver.resolveAgentScopeInSpace(linkType, agentId)

    /**
     * Shared by refreshSkills and refreshPluginSelection. The latter passes its conversation id as
     * agentId, so its check compares against resolveAgentScopeInSpace for that id.
     */
    private fun isSkillScopeCurrent(linkType: RcLinkType, agentId: String, scope: FeatureCacheKey, epoch: Long): Boolean =
        scopeResolver.resolveAgentScopeInSpace(linkType, agentId)?.cacheKey == scope.cacheKey &&
            scopeResolver.currentSpaceEpoch() == epoch

    private fun applySkills(linkType: RcLinkType, agentId: String, skillList: List<Skill>, source: FeatureSource) {
        AccioWorkRuntime.updateSkills(linkType, agentId, skillList)
    }



    /**
     * Reads a feature list for display without fetching. The in-memory snapshot wins, and the
     * cache entry is decoded only when there is none. After the suspending cache read, the epoch
     * and the resolved key are checked again, and the snapshot is read a second time so an update
     * that landed during the read replaces the decoded bytes. Example: key K at epoch 5, no
     * snapshot, cache decodes list A; if the epoch is now 6, null is returned rather than A.
     */
    suspend fun <T : Any> readDisplayCache(
        keyForDisplay: () -> FeatureCacheKey?,
        decode: (ByteArray) -> T?,
    ): T? {
        val key = keyForDisplay() ?: return null
        val epochAtStart = scopeResolver.currentSpaceEpoch()
        val fresh = stateStore.snapshotOrNull<T>(key)?.value as? T
        val cached = fresh ?: cacheStore.read(key, 1)?.let { entry -> decode(entry.payload) }
        // A tick during load may make `cached` describe a previous space/key; if it
        // no longer belongs to the current display scope, drop it.
        val epochMoved = scopeResolver.currentSpaceEpoch() != epochAtStart
        return if (epochMoved || keyForDisplay()?.cacheKey != key.cacheKey) {
            null
        } else {
            stateStore.snapshotOrNull<T>(key)?.value as? T ?: cached
        }
    }

    /**
     * Pages through the agent catalog 20 at a time from index 0, continuing while isPageComplete,
     * which returns PageEndChecker.hasMorePages, is true. allAuthoritative turns false if any page
     * was not authoritative, and fetchedCount sums raw page sizes, e.g. pages of 20, 20 and 7 give
     * 47. The last page's result is returned whether or not the catalog was published as complete.
     */
    suspend fun refreshAgentCatalog(linkType: RcLinkType): Result<List<AgentVO>> = agentCatalogMutex.withLock {
        // Captured before the first page so that applyCommandAgentsIfComplete can reject a catalog
        // whose scope or epoch moved during paging.
        val initialKey = scopeResolver.resolveFeatureScope(linkType, FeatureKind.AGENT)?.cacheKey
        val initialEpoch = scopeResolver.currentSpaceEpoch()
        var pageIndex = 0
        var pageOutcome = refreshAgentsPageLocked(
            linkType = linkType,
            pageIndex = pageIndex,
            pageSize = 20,
        )
        var allAuthoritative = pageOutcome.authoritativeSuccess
        // A page that did not run the command fetch has no raw count and adds 0.
        var fetchedCount = pageOutcome.pageRawCount ?: 0
        while (isPageComplete(pageOutcome, pageIndex, fetchedCount)) {
            pageIndex++
            pageOutcome = refreshAgentsPageLocked(
                linkType = linkType,
                pageIndex = pageIndex,
                pageSize = 20,
            )
            allAuthoritative = allAuthoritative && pageOutcome.authoritativeSuccess
            fetchedCount += pageOutcome.pageRawCount ?: 0
        }
        if (applyCommandAgentsIfComplete(
                linkType = linkType,
                initialKey = initialKey,
                initialEpoch = initialEpoch,
                outcome = pageOutcome,
                fetchedCount = fetchedCount,
                allAuthoritative = allAuthoritative,
            )
        ) {
            // Once the complete catalog is published, the agent scope's parked refresh is
            // unregistered, so pendingRegistry no longer holds a refresh for it.
            scopeResolver.resolveFeatureScope(linkType, FeatureKind.AGENT)?.let(pendingRegistry::unregister)
        }
        pageOutcome.result
    }

    /**
     * Stricter variant of refreshAgentCatalog. Every page must be authoritative, and
     * isRequestCurrent must hold before and between pages; otherwise it returns false at once
     * without publishing. applyCommandAgentsIfComplete gets allAuthoritative = true because any
     * non-authoritative page has already returned. True means the complete catalog was published
     * and the pending agent refresh unregistered.
     */
    suspend fun refreshAgentCatalogAuthoritatively(
        linkType: RcLinkType,
        isRequestCurrent: () -> Boolean,
    ): Boolean = agentCatalogMutex.withLock {
        if (!isRequestCurrent()) return@withLock false
        val scope = scopeResolver.resolveFeatureScope(linkType, FeatureKind.AGENT) ?: return@withLock false
        // A scope without a cache key cannot be compared between pages, so the refresh gives up.
        val key = scope.cacheKey ?: return@withLock false
        val initialEpoch = scopeResolver.currentSpaceEpoch()
        var pageIndex = 0
        var pageOutcome = refreshAgentsPageLocked(
            linkType = linkType,
            pageIndex = pageIndex,
            pageSize = 20,
        )
        // The first page is checked too, so a first page that was not authoritative ends the run
        // before any paging.
        if (!pageOutcome.authoritativeSuccess) return@withLock false
        var fetchedCount = pageOutcome.pageRawCount ?: 0
        while (isPageComplete(pageOutcome, pageIndex, fetchedCount)) {
            if (!isRequestCurrent()) return@withLock false
            pageIndex++
            pageOutcome = refreshAgentsPageLocked(
                linkType = linkType,
                pageIndex = pageIndex,
                pageSize = 20,
            )
            if (!pageOutcome.authoritativeSuccess) return@withLock false
            val currentKey = scopeResolver.resolveFeatureScope(linkType, FeatureKind.AGENT)?.cacheKey
            // Paging stops as soon as the agent scope resolves to a different scopeResolver key, so pages
            // from two scopes are never merged.
            if (currentKey != key) return@withLock false
            fetchedCount += pageOutcome.pageRawCount ?: 0
        }
        if (!isRequestCurrent()) return@withLock false
        if (!applyCommandAgentsIfComplete(
                linkType = linkType,
                initialKey = key,
                initialEpoch = initialEpoch,
                outcome = pageOutcome,
                fetchedCount = fetchedCount,
                allAuthoritative = true,
            )
        ) {
            return@withLock false
        }
        scopeResolver.resolveFeatureScope(linkType, FeatureKind.AGENT)?.let(pendingRegistry::unregister)
        true
    }


    private val mutationMutex = Mutex()

    /**
     * Loads one page of agents for [linkType]; the caller must hold the agent lock.
     * Results whose target device changed while loading are rejected as stale.
     */
    private suspend fun refreshAgentsPageLocked(
        linkType: RcLinkType,
        pageIndex: Int,
        pageSize: Int
    ): AgentPageOutcome {
        val kind = FeatureKind.AGENT
        // Without an agent scope, the page fails with FeatureUnavailableException, null source and
        // counts, and authoritativeSuccess false, and no fetch is made.
        val key = scopeResolver.resolveFeatureScope(linkType, kind)
            ?: return AgentPageOutcome(fetchRemoteFallback(kind, linkType), null, null, null, false)
        val epoch = scopeResolver.currentSpaceEpoch()
        // Legacy cache migration runs before the fetch, so an agent scope with no entry can be
        // filled from an older epoch's entry; it returns early for keys already attempted.
        migrateLegacyAgentCache(linkType, key, epoch)
        // requestTarget is a var captured by isCurrent and by the incoming-payload lambda. Once
        // remoteFetch replaces it with the ready link's target, those checks use the new value; a
        // null target becomes the empty string.
        var requestTarget: String = linkCoordinator.getRemoteManager(linkType).getTargetDeviceId() ?: ""
        val requestLanguage = LanguageManager.currentLanguage()
        // Snapshot of the target taken before waiting for the link, compared in remoteFetch to
        // detect a device switch.
        val originalTarget = requestTarget

        val isCurrent: () -> Boolean = {
            isAgentRequestCurrent(linkType, key, epoch, requestLanguage, requestTarget)
        }

        // Filled only by remoteFetch; when the meta or cached path supplies the page, both stay
        // null in the outcome.
        var pageRawCount: Int? = null
        var pageTotal: Int? = null
        // The trace is named after the link type in lower case, e.g. VPS gives "vps", and both
        // fetch paths record a parsed stage on it.
        val diagnostic = WorkspaceRuntimeTracker.createTrace(linkType.name.lowercase(Locale.ROOT))

        // On VPS the first page can also be read from the meta store.
        val legacyFetch: (suspend () -> Result<PayloadItems<AgentVO>>)? =
            if (linkType == RcLinkType.VPS && pageIndex == 0) {
                {
                    runCatching {
                        // The meta query is given no page index or size, which is why this path
                        // exists for page 0 only.
                        val response = metaManager.queryAgents("0", null).getOrThrow()
                        // normalizeAgentIds copies agentId into a missing or blank id before
                        // binding to AgentVO; a JSON null array yields an empty list.
                        val parsed = JSON.parseArray(
                            normalizeAgentIds(
                                FeatureResultValidator.requireValidListResult(response.dataRaw, "meta.agent.list")
                            ),
                            AgentVO::class.java
                        ) ?: emptyList<AgentVO>()
                        diagnostic.recordStage(
                            "parsed",
                            mapOf(
                                "source" to "meta",
                                "rawCount" to parsed.size.toString(),
                                "itemCount" to parsed.size.toString()
                            )
                        )
                        // The payload here is a plain JSON array, without the page state, target
                        // and language that the command path encodes.
                        PayloadItems(parsed, JSON.toJSONString(parsed).toUtf8Bytes())
                    }
                }
            } else {
                null
            }

        val remoteFetch: suspend () -> Result<PayloadItems<AgentVO>> = {
            runCatching {
                // Waits until the link is ready for an agent-list dispatch; a failure is rethrown
                // by getOrThrow and becomes this fetch's failed Result.
                val awaited = linkCoordinator.awaitDispatchReady(linkType, LinkReason.AGENT_LIST)
                requestTarget = awaited.getOrThrow().manager.getTargetDeviceId() ?: ""
                // If a target was known before waiting and the ready link now targets another
                // device, the page fails as stale. With no original target, any new target is
                // accepted.
                if (!originalTarget.isBlank() && requestTarget != originalTarget) {
                    throw FeatureStaleResultException()
                }
                val remoteManager = awaited.getOrThrow().manager
                // A null language is sent as an empty string.
                val response = remoteManager.getAgentList(pageIndex, pageSize, requestLanguage.orEmpty()).getOrThrow()
                val daemonRaw = response.data?.result
                var parsed = JSON.parseArray(
                    FeatureResultValidator.requireValidListResult(daemonRaw, "agent.list"),
                    AgentVO::class.java
                ) ?: emptyList<AgentVO>()
                diagnostic.recordStage(
                    "parsed",
                    mapOf(
                        "source" to "command",
                        "rawCount" to parsed.size.toString(),
                        "itemCount" to parsed.size.toString(),
                        "requestId" to (response.data?.requestId ?: "")
                    )
                )
                // The raw count is taken before merging and trimming, so fetchedCount in the
                // callers sums what the remote side sent, not the merged list size.
                pageRawCount = parsed.size
                pageTotal = FeatureResultValidator.toIntegerOrNull(daemonRaw)
                // AgentPageMerger combines the scope's current snapshot, or an empty list, with
                // this page using its index and size.
                @Suppress("UNCHECKED_CAST")
                val existing = stateStore.snapshotOrNull<List<AgentVO>>(key)?.value as List<AgentVO>?
                parsed = AgentPageMerger.merge(
                    existing ?: emptyList(),
                    parsed,
                    pageIndex,
                    pageSize
                )
                // A non-negative reported total caps the merged list, e.g. total 45 with 60 merged
                // items keeps the first 45; a null or negative total leaves it uncut.
                pageTotal?.takeIf { total -> total >= 0 }?.let { total ->
                    parsed = parsed.take(total)
                }
                // Only later pages read the previous cached payload for buildPageState; page 0
                // builds its page state without one.
                val previousPayload = if (pageIndex > 0) {
                    cacheStore.read(key, 1)?.payload
                } else {
                    null
                }
                // The stored bytes carry the merged list plus page state, target id and language;
                // handleIncomingPayload later reads a session id, language and digest back from
                // such payloads with Codec2.
                PayloadItems(
                    parsed,
                    AgentPayloadCodec.encode(
                        parsed,
                        AgentPayloadCodec.buildPageState(
                            ConversationOptionsCache.extractDigest(daemonRaw) as? org.json.JSONObject,
                            pageIndex,
                            previousPayload,
                            requestTarget,
                            requestLanguage
                        ),
                        requestTarget,
                        requestLanguage
                    )
                )
            }
        }

        // The first six arguments match the names used with refreshDetailed in
        // refreshConversations: scope, the connectability check, whether meta may be used (page 0
        // only), COMMAND as the authoritative source, then the command and meta fetches. The
        // remaining lambdas check currency, fall back to cached agents, replay cached bytes into
        // the options cache, and trace and handle incoming payloads.
        val result = agents.refreshDetailed(
            key,
            { AccioWorkRuntime.isDeviceConnectable() },
            pageIndex == 0,
            FeatureSource.COMMAND,
            remoteFetch,
            legacyFetch,
            { keepIfRequestCurrent(isCurrent, diagnostic, epoch) },
            { readCachedAgents(isCurrent, linkType) },
            { cachedBytes: ByteArray -> handleIncomingPayload(cachedBytes, key, linkType) },
            { incoming: ByteArray ->
                onAgentPayload(isCurrent, requestTarget, linkType, key, requestLanguage, pageIndex, incoming)
                handleIncomingPayload(incoming, key, linkType)
            },
            false,
            { items: List<AgentVO>, source: FeatureSource -> applyAgents(linkType, diagnostic, items, source) }
        )
        // A page that was not authoritative gets a completed stage noting whether any items came
        // back; authoritative pages are not marked here.
        if (!result.isAuthoritative()) {
            diagnostic.recordStage(
                "completed",
                mapOf(
                    "outcome" to "not_authoritative",
                    "hasData" to (result.items != null).toString()
                )
            )
        }
        // The outcome carries the counts gathered by remoteFetch so that the paging loops can sum
        // them and test for the last page.
        return AgentPageOutcome(
            result.toResult(true),
            result.source,
            pageRawCount,
            pageTotal,
            result.isAuthoritative()
        )
    }






    /**
     * Fetches conversation counts for the resolved scope. Under the refresh lock the result is
     * committed and persisted only if the space epoch and the resolved scope are unchanged since
     * the fetch started; otherwise a stale-result failure is returned.
     */
    suspend fun refreshConversationCounts(
        linkType: RcLinkType,
        group: String?,
        fetch: suspend () -> Result<Map<String, Int>>,
    ): Result<Map<String, Int>> {
        // Resolved with forDisplay = false; when no scope exists, the fetch is never run.
        val scope = scopeResolver.resolveDisplayGroupScope(linkType, group, forDisplay = false)
            ?: return Result.failure(FeatureUnavailableException("Conversation count scope unavailable"))
        val startEpoch = scopeResolver.currentSpaceEpoch()
        // The version is bumped before fetching and stamped as the snapshot's generation, so the
        // committed snapshot carries the version that was current when this fetch began.
        val startVersion = stateStore.incrementVersion(scope)
        // A fetch failure is returned as is, without taking refreshLock or touching either store.
        val result = fetch().getOrElse { return Result.failure(it) }
        return refreshLock.withLock {
            // Re-checked under the lock because the fetch ran unlocked: a space epoch change, or
            // the group now resolving to another scopeResolver key, drops the result without touching
            // either store.
            if (scopeResolver.currentSpaceEpoch() != startEpoch || scopeResolver.resolveDisplayGroupScope(linkType, group, forDisplay = false)?.cacheKey != scope.cacheKey) {
                return Result.failure(FeatureStaleResultException())
            }
            // One timestamp serves as updatedAt, savedAt and lastAccessedAt.
            val now = System.currentTimeMillis()
            val committed = stateStore.update(
                key = scope,
                snapshot = ResourceState(
                    value = result,
                    source = FeatureSource.COMMAND,
                    updatedAt = now,
                    loading = false,
                    error = null,
                    generation = startVersion,
                ),
            )
            // An uncommitted update is reported as stale and the cache is not written, so
            // cacheStore never receives a count map that stateStore did not commit.
            if (!committed) return Result.failure(FeatureStaleResultException())
            // Written as a JSON object of the map, the form decodeCountMap parses.
            cacheStore.write(
                scope,
                FeatureCacheEntry(
                    schemaVersion = 1,
                    source = FeatureSource.COMMAND,
                    payload = JSON.toJSONString(result).toUtf8Bytes(),
                    savedAt = now,
                    lastAccessedAt = now,
                ),
            )
            Result.success(result)
        }
    }

    private val modelLock = Mutex()
    private val skillLock = Mutex()
    private val pluginLock = Mutex()

    /**
     * Fetches the first conversation page (20 items) and caches it merged with existing. With
     * forMessagePrefetch, the page comes from searchRemoteMessages and the fresh page itself is
     * returned. Otherwise it comes from the session gateway, and the merged result is returned. In
     * that case a fresh authoritative page in the default prefetch scope is also submitted for
     * history message prefetch. With no conversation scope, the fallback failure is returned.
     */
    suspend fun refreshConversations(
        linkType: RcLinkType,
        existing: List<ConversationVO>,
        forMessagePrefetch: Boolean
    ): Result<List<ConversationVO>> = conversationLock.withLock {
        val kind = FeatureKind.CONVERSATION
        val scope = scopeResolver.resolveFeatureScope(linkType, kind)
            ?: return fetchRemoteFallback(kind, linkType)
        val prefetchScope = HistoryPrefetchScope.capture(linkType)
        // Prefetch mode needs a captured HistoryPrefetchScope; without one, it fails before any
        // fetch.
        if (forMessagePrefetch && prefetchScope == null) {
            return Result.failure(FeatureUnavailableException("Link not ready"))
        }
        val epochSnapshot = scopeResolver.currentSpaceEpoch()
        var freshPage: List<ConversationVO>? = null
        val result = conversations.refreshDetailed(
            key = scope,
            isVpsActive = { currentPageSource() },
            metaAllowed = false,
            authoritativeSource = FeatureSource.COMMAND,
            command = {
                runCatching {
                    val response = if (forMessagePrefetch) {
                        // check throws inside runCatching when the prefetch scope is not the
                        // default one, which turns the command into a failed Result.
                        check(prefetchScope?.isDefaultScope == true)
                        linkCoordinator.getRemoteManager(linkType)
                            .searchRemoteMessages(
                                sceneName = "dm",
                                unreadOnly = 0,
                                size = 20,
                                usage = "im"
                            )
                            .getOrThrow()
                    } else {
                        AccioWorkServices.sessionGateway
                            .getConversationList(ConversationListInput(linkType, "dm", 0, 20))
                            .getOrThrow()
                    }
                    // A response flagged unsuccessful, or one without a result, fails the command
                    // instead of storing an empty list.
                    if (!response.success) error("conversation.list failed")
                    val raw = response.data?.result ?: error("empty conversation.list result")
                    val remoteItems: List<ConversationVO> = JSON.parseArray(
                        FeatureResultValidator.requireValidListResult(raw, "conversation.list"),
                        ConversationVO::class.java
                    ) ?: emptyList()
                    // The loss check compares against the cached list before this page is merged
                    // and written.
                    if (linkType == RcLinkType.VPS) {
                        reportVpsSessionListLossIfNeeded(scope, remoteItems)
                    }
                    // displayItems is the fresh page after conversion and hidden-id filtering; it
                    // is kept in freshPage for the prefetch return and the submit.
                    val displayItems = filterHiddenConversations(ConversationConverter.convert(remoteItems))
                    freshPage = displayItems
                    // An empty server page stores an empty list and discards existing. Otherwise
                    // the page is merged with existing (page entries win on duplicate ids), hidden
                    // ids are filtered, and the items are converted and cut to 200. Example: 20
                    // fresh items and 250 existing with 5 shared ids give 265, of which the 200
                    // newest are kept.
                    val normalizedItems = limitConversations(
                        ConversationConverter.convert(
                            filterHiddenConversations(
                                if (remoteItems.isEmpty()) {
                                    emptyList()
                                } else {
                                    mergeConversations(displayItems, existing)
                                }
                            )
                        )
                    )
                    Result.success(PayloadItems(normalizedItems, JSON.toJSONString(normalizedItems).toUtf8Bytes()))
                }.getOrElse { Result.failure(it) }
            },
            null,
            isRequestCurrent = { isConversationScopeCurrent(linkType, scope, epochSnapshot) },
            publishCompatibilityState = { items, source -> ignoreConversationSnapshot(items, source) }
        )
        // freshPage stays null when the command did not run or failed before parsing, which makes
        // both branches below skip the page.
        val page = freshPage
        return if (forMessagePrefetch) {
            if (result.isAuthoritative() && page != null && prefetchScope != null && prefetchScope.isDefaultScope) {
                Result.success(page)
            } else {
                // Without an authoritative fresh page, the coordinator's error is returned, or a
                // stale-result failure when there is none.
                Result.failure(result.error ?: FeatureStaleResultException())
            }
        } else {
            if (result.isAuthoritative() && page != null && prefetchScope != null && prefetchScope.isDefaultScope) {
                // Submitted only for a default prefetch scope, the same condition the prefetch
                // branch uses to return the page.
                HistoryMessagePrefetchCoordinator.submit(page, prefetchScope)
            }
            result.toResult()
        }
    }

    /**
     * Refreshes the PC device list for the account-wide default scope over the PC link, with
     * PAIRING_API as the authoritative source; trigger is passed through to queryPcDeviceList. A
     * missing default scope yields a FeatureResult with no items and FeatureUnavailableException.
     */
    suspend fun refreshDeviceCatalog(trigger: String?): FeatureResult<RcPcDevice> {
        val key = scopeResolver.resolveDefaultScope()
            ?: return FeatureResult(null, null, false, FeatureUnavailableException("Missing account for PC DEVICE"))
        return devices.refreshDetailed(
            key = key,
            isVpsActive = { isDeviceSourceReady() },
            metaAllowed = false,
            authoritativeSource = FeatureSource.PAIRING_API,
            command = {
                runCatching {
                    val items = linkCoordinator.getRemoteManager(RcLinkType.PC).queryPcDeviceList(trigger).getOrThrow()
                    Result.success(PayloadItems(items, JSON.toJSONString(items).toUtf8Bytes()))
                }.getOrElse { Result.failure(it) }
            },
            null,
            isRequestCurrent = { isDeviceScopeCurrent(key) },
            publishCompatibilityState = ::ignoreSnapshot
        )
    }

    // Shared state fields plus the scopeResolver-backed loaders, refresh routines and
    // payload parsers for agents, group counts, devices, models, plugin
    // selections and conversations.
    private class NewestFirstConversationComparator : Comparator<ConversationVO> {
        /**
         * Sorts newest first: the larger updatedAt comes first, and equal timestamps fall back to
         * descending id, so (10, "b") sorts before (10, "a").
         */
        override fun compare(
            left: ConversationVO,
            right: ConversationVO
        ): Int {
            val byUpdatedAt = (right.updatedAt).compareTo(left.updatedAt)
            return if (byUpdatedAt != 0) byUpdatedAt else right.id.compareTo(left.id)
        }
    }

    private val featureStoreMutex = Mutex()
    private val pendingRefreshMutex = Mutex()
    private val accountMutex = Mutex()
    /**
     * A second model coordinator using the same decoder as models; clearAccount and clearAll reset
     * it along with the others.
     */
    val catalogCoordinator: ListFeatureCoordinator<ModelVO> = ListFeatureCoordinator(cacheStore, stateStore, pendingRegistry, 1, this::parseModels)

    suspend fun loadCachedAgents(linkType: RcLinkType): List<AgentVO>? = readDisplayCache(
        { resolveAgentScope(linkType) },
        AgentListCodec::decodeAgents,
    )

    /**
     * Reads through the forDisplay = true group scope, whereas refreshConversationCounts resolves
     * with forDisplay = false.
     */
    suspend fun loadCachedGroupCounts(
        linkType: RcLinkType,
        group: String?,
    ): Map<String, Int>? = readDisplayCache(
        { scopeResolver.resolveDisplayGroupScope(linkType, group, forDisplay = true) },
        { decodeCountMap(it) },
    )

    suspend fun refreshDevices(trigger: String?): Result<List<RcPcDevice>> =
        refreshDeviceCatalog(trigger).toResult()

    /**
     * Plugin selections for display are looked up through resolveAgentScope with the conversation
     * id.
     */
    suspend fun loadCachedPluginSelection(
        linkType: RcLinkType,
        conversationId: String,
    ): List<String>? = readDisplayCache(
        { scopeResolver.resolveAgentScope(linkType, conversationId, forDisplay = true) },
        ::decodeStringList,
    )

    /**
     * Refreshes models through the command channel only, with metaAllowed false and no meta fetch,
     * and publishes them through applyModels.
     */
    suspend fun refreshModels(linkType: RcLinkType): Result<List<ModelVO>> {
        val kind = FeatureKind.MODEL
        // Without a resolved scope, the refresh skips the scopeResolver coordinator and uses the remote
        // fallback.
        val scope = scopeResolver.resolveFeatureScope(linkType, kind)
            ?: return fetchRemoteFallback(kind, linkType)
        val epoch = scopeResolver.currentSpaceEpoch()
        return models.refresh(
            scope,
            { AccioWorkRuntime.isDeviceConnectable() },
            false,
            FeatureSource.COMMAND,
            {
                runCatching {
                    val link = linkCoordinator
                        .awaitDispatchReady(linkType, LinkReason.UNKNOWN)
                        .getOrThrow()
                    val response = link.manager.getModelList().getOrThrow()
                    // The validated result string is stamped by ModelListParser.stampReceivedAt
                    // before both parsing and storing, so the cached bytes that parseModels later
                    // reads include the stamp.
                    val payload = ModelListParser.stampReceivedAt(
                        FeatureResultValidator.requireValidResult(response.data?.result, "model.list")
                    )
                    PayloadItems(ModelListParser.parseModelList(payload), payload.toUtf8Bytes())
                }
            },
            null,
            { isModelScopeCurrent(linkType, scope, epoch) },
        ) { list, source -> applyModels(linkType, list, source) }
    }

    /**
     * The account is dropped from all eight list coordinators. A new coordinator must be added
     * here and in clearAll.
     */
    fun clearAccount(accountKey: String) {
        devices.removeAccount(accountKey)
        agents.removeAccount(accountKey)
        models.removeAccount(accountKey)
        skills.removeAccount(accountKey)
        plugins.removeAccount(accountKey)
        catalogCoordinator.removeAccount(accountKey)
        pluginSelections.removeAccount(accountKey)
        conversations.removeAccount(accountKey)
    }

    /**
     * Empties every list coordinator but leaves stateStore and pendingRegistry alone; resetAll
     * clears those as well.
     */
    fun clearAll() {
        devices.clear()
        agents.clear()
        models.clear()
        skills.clear()
        plugins.clear()
        catalogCoordinator.clear()
        pluginSelections.clear()
        conversations.clear()
    }

    /**
     * hasPendingRefresh is only the device-connectable check, so parked refreshes run only while a
     * device can be connected.
     */
    suspend fun flushPendingRefresh() {
        if (hasPendingRefresh()) {
            pendingRegistry.refreshAll()
        }
    }

    /**
     * Refreshes the connector accounts bound to the signed-in user for the current app space (the
     * per-space cache the compose bar's connector entry reads). A failure (signed out, service
     * down, space changed meanwhile) is logged and leaves the cache as it was.
     */
    suspend fun refreshConnectors(linkType: RcLinkType) {
        // The space key is captured before switching to IO. refreshAccounts receives a check that
        // compares the live key with it, so a space change during the call can be detected.
        val stableKey = AccioWorkRuntime.instance.sessionStateFlow.value.space.stableKey
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            runCatching {
                // A new repository is built from the application context on each call.
                unnamed.ConnectorAccountRepository(com.alibaba.android.sourcingbase.SourcingBase.getInstance().applicationContext)
                    .refreshAccounts(stableKey) { AccioWorkRuntime.instance.sessionStateFlow.value.space.stableKey == stableKey }
            }.onFailure {
                // Only the exception's class name is logged, not its message.
                DplLogger.logInfo("AccioWork-FeatureCoordinator", "connector_refresh linkType=$linkType result=failed error=${it.javaClass.simpleName}")
            }
        }
    }

    /** Runs the refreshes left pending on [linkType]'s scopes, once its link is ready for commands. */
    suspend fun refreshLinkFeatures(linkType: RcLinkType) {
        pendingRegistry.refreshAll(linkType)
    }

    // Keeps at most 200 conversations, newest first.
    fun limitConversations(conversations: List<ConversationVO>): List<ConversationVO> =
        if (conversations.size <= 200) {
            conversations
        } else {
            // Only lists longer than 200 are sorted, newest first, before the first 200 are kept;
            // shorter lists keep the caller's order.
            conversations
                .sortedWith(NewestFirstConversationComparator())
                .take(200)
        }

    /**
     * Fetches the plugin ids referenced by one conversation, with REFERENCED_COMMAND as the
     * authoritative source and no meta fetch; the publish callback does nothing, so the runtime is
     * not updated.
     */
    suspend fun refreshPluginSelection(
        linkType: RcLinkType,
        conversationId: String,
    ): Result<List<String>> {
        // A blank conversation id succeeds with an empty list and never touches the scopeResolver or the
        // link.
        if (conversationId.isBlank()) return Result.success(emptyList())
        // When no strict scope exists for the conversation, the fallback failure for
        // PLUGIN_SELECTION is returned.
        val scope = scopeResolver.resolveStrictAgentScope(linkType, conversationId)
            ?: return fetchRemoteFallback(FeatureKind.PLUGIN_SELECTION, linkType)
        val epoch = scopeResolver.currentSpaceEpoch()
        return pluginSelections.refresh(
            scope,
            { AccioWorkRuntime.isDeviceConnectable() },
            false,
            FeatureSource.REFERENCED_COMMAND,
            {
                runCatching {
                    val link = linkCoordinator
                        .awaitDispatchReady(linkType, LinkReason.UNKNOWN)
                        .getOrThrow()
                    val response = link.manager.getReferencedPluginIds(conversationId).getOrThrow()
                    val selections = PluginListParser.parsePluginIds(
                        FeatureResultValidator.requireValidResult(response.data?.result, "plugin.referenced.list")
                    )
                    // The ids are serialized again so that decodeStringList can read the stored
                    // bytes back with parsePluginIds.
                    val payload: String = JSON.toJSONString(selections)
                    PayloadItems(selections, payload.toUtf8Bytes())
                }
            },
            null,
            { isSkillScopeCurrent(linkType, conversationId, scope, epoch) },
        ) { list, source -> ignoreSkillSnapshot(list, source) }
    }

    /**
     * Decodes the stored bytes as UTF-8 and binds them as a JSON array of ConversationVO. A JSON
     * null gives an empty list, while malformed text or a converter exception gives null.
     */
    fun parseConversations(payload: ByteArray): List<ConversationVO>? = runCatching {
        ConversationConverter.convert(
            JSON.parseArray(payload.decodePayload(), ConversationVO::class.java) ?: emptyList()
        )
    }.getOrNull()

    /**
     * Malformed text gives null rather than an exception.
     */
    fun parseDevices(payload: ByteArray): List<RcPcDevice>? = runCatching {
        JSON.parseArray(payload.decodePayload(), RcPcDevice::class.java)
    }.getOrNull()

    fun parseModels(payload: ByteArray): List<ModelVO>? = runCatching {
        ModelListParser.parseModelList(payload.decodePayload())
    }.getOrNull()

    private val cacheMutex = Mutex()

    /**
     * With a plugin scope, it refreshes through the command channel, and on VPS also the meta
     * channel, publishing straight to the runtime. Without one, it serves the display cache and
     * publishes that only if no scope has appeared meanwhile. With nothing cached, it returns the
     * fallback failure.
     */
    suspend fun refreshPlugins(linkType: RcLinkType): Result<List<ComposePluginItem>> {
        val key = scopeResolver.resolveFeatureScope(linkType, FeatureKind.PLUGIN)
        if (key != null) {
            val epoch = scopeResolver.currentSpaceEpoch()
            // Plugins come from the command channel; on VPS the meta channel is a second source.
            return plugins.refresh(
                key,
                { AccioWorkRuntime.isDeviceConnectable() },
                true,
                FeatureSource.COMMAND,
                {
                    runCatching {
                        // Unlike agents and models, plugins wait through ensureWsReady rather than
                        // awaitDispatchReady.
                        val linkContext = linkCoordinator.ensureWsReady(linkType, LinkReason.UNKNOWN)
                        val manager = linkContext.getOrThrow().manager
                        val response = manager.sendCommand("plugin.list").getOrThrow()
                        val dataList = PluginListParser.parsePluginList(
                            FeatureResultValidator.requireValidResult(response.data?.result, "plugin.list")
                        )
                        // The stored payload is the parsed list serialized again, so
                        // decodePluginList can read it back from the scopeResolver.
                        PayloadItems(dataList, JSON.toJSONString(dataList).toUtf8Bytes())
                    }
                },
                if (linkType == RcLinkType.VPS) {
                    {
                        runCatching {
                            val response = metaManager.queryPlugins("0", null).getOrThrow()
                            val dataList = PluginListParser.parsePluginList(
                                FeatureResultValidator.requireValidListResult(response.dataRaw, "meta.plugin.list")
                            )
                            PayloadItems(dataList, JSON.toJSONString(dataList).toUtf8Bytes())
                        }
                    }
                } else null,
                {
                    // The current check compares the whole scope key object, not just its
                    // cacheKey, along with the epoch.
                    scopeResolver.currentSpaceEpoch() == epoch &&
                        scopeResolver.resolveFeatureScope(linkType, FeatureKind.PLUGIN) == key
                },
                publishCompatibilityState = { plugins, _ ->
                    AccioWorkRuntime.updatePlugins(linkType, plugins)
                }
            )
        }
        // No key for this link yet: use the stored payload, else fall back to a remote fetch.
        val fresh = readDisplayCache({ scopeResolver.resolveDisplayFeatureScope(linkType, FeatureKind.PLUGIN) }, ::decodePluginList)
            ?: return fetchRemoteFallback(FeatureKind.PLUGIN, linkType)
        // A key may have appeared while the scopeResolver was loading. In that case the keyed refresh path
        // owns the runtime update, so the cached list is not pushed.
        if (scopeResolver.resolveFeatureScope(linkType, FeatureKind.PLUGIN) == null) {
            AccioWorkRuntime.updatePlugins(linkType, fresh)
        }
        return Result.success(fresh)
    }

    fun decodeStringList(payload: ByteArray): List<String>? {
        return runCatching {
            PluginListParser.parsePluginIds(payload.decodePayload())
        }.getOrNull()
    }

    fun decodePluginList(payload: ByteArray): List<ComposePluginItem>? {
        return runCatching {
            PluginListParser.parsePluginList(payload.decodePayload())
        }.getOrNull()
    }

    /**
     * Only skills whose enabled flag is set survive decoding; malformed payloads give null.
     */
    fun decodeFilteredItems(payload: ByteArray): List<Skill>? {
        return runCatching {
            SkillListParser.parseSkills(payload.decodePayload()).filter { it.enabled }
        }.getOrNull()
    }


    /**
     * Fills the agent display catalog for an idle link, from scopeResolver first and only for VPS from a
     * remote query. It returns without change when the scope is unresolved or goes stale.
     */
    suspend fun ensureAgentDisplayCatalog(linkType: RcLinkType) {
        // Checked once before taking authoritativeMutex, to avoid waiting when the catalog is
        // already filled. It is checked again inside because another holder may have filled it.
        if (!isLinkIdle(linkType)) return
        authoritativeMutex.withLock {
            if (!isLinkIdle(linkType)) return
            val scope = scopeResolver.resolveFeatureScope(linkType, FeatureKind.AGENT)
            if (scope == null) {
                DplLogger.logInfo(
                    "AccioWork-FeatureCoordinator",
                    "display_catalog_wait_scope linkType=$linkType",
                )
                return
            }
            val activationEpoch = scopeResolver.currentSpaceEpoch()
            migrateLegacyAgentCache(linkType, scope, activationEpoch)
            val cached = cacheStore.read(scope, 1)
            val marker = stateStore.snapshotOrNull<List<AgentVO>>(scope)
            // The snapshot list wins. Otherwise the cached bytes are decoded with
            // Codec2.decodeList, and with neither the catalog is empty.
            val cachedCatalog = (marker?.value as List<*>?) ?: cached?.let { Codec2.decodeList(it.payload) } ?: emptyList()
            // The scope may have changed while suspended; drop results for a stale scope.
            if (
                scopeResolver.resolveFeatureScope(linkType, FeatureKind.AGENT)?.cacheKey != scope.cacheKey ||
                scopeResolver.currentSpaceEpoch() != activationEpoch ||
                !isLinkIdle(linkType)
            ) return
            // A cached entry is replayed into the options cache even when its list decodes empty.
            if (cached != null) {
                handleIncomingPayload(cached.payload, scope, linkType)
            }
            // A non-empty snapshot or cached list is published with source "cache" and ends the
            // fill without any remote query.
            if (cachedCatalog.isNotEmpty()) {
                AccioWorkRuntime.instance.updateAgents(linkType, cachedCatalog.filterIsInstance<AgentVO>(), "cache", null, false)
                return
            }
            DplLogger.logInfo(
                "AccioWork-FeatureCoordinator",
                "display_catalog_cache_miss linkType=$linkType",
            )
            // Only VPS falls back to the meta agent query, and only while the link is still idle.
            if (linkType != RcLinkType.VPS || !isLinkIdle(linkType)) return
            // Any failure in the query, validation or parsing becomes an empty list, and then
            // nothing is published.
            val remote = runCatching {
                val remotePayload = FeatureResultValidator.requireValidListResult(
                    result = metaManager.queryAgents("0", null).getOrThrow().dataRaw,
                    featureName = "meta.agent.list",
                )
                JSON.parseArray(normalizeAgentIds(remotePayload), AgentVO::class.java) ?: emptyList()
            }.getOrNull().orEmpty()
            if (remote.isEmpty()) return
            // The scope, epoch and idle state are checked again after the remote query, before
            // publishing with source "meta".
            val liveScope = scopeResolver.resolveFeatureScope(linkType, FeatureKind.AGENT)
            if (
                liveScope?.cacheKey != scope.cacheKey ||
                scopeResolver.currentSpaceEpoch() != activationEpoch ||
                !isLinkIdle(linkType)
            ) return
            AccioWorkRuntime.instance.updateAgents(linkType, remote, "meta", null, false)
        }
    }


    // This file holds one part of the feature coordinator: skill refresh with its
    // caching and remote fallbacks, plus helpers that filter and merge conversation
    // lists and track recently used conversations.






    /**
     * A blank agentId returns an empty success without touching the scopeResolver, the link or the runtime
     * skill list.
     */
    suspend fun refreshSkills(linkType: RcLinkType, agentId: String): Result<List<Skill>> {
        if (agentId.isBlank()) {
            return Result.success(emptyList())
        }
        // An agent with a scope in the current space takes the coordinator path; otherwise the
        // display cache is read.
        val currentScope = scopeResolver.resolveAgentScopeInSpace(linkType, agentId)
        if (currentScope != null) {
            val currentEpoch = scopeResolver.currentSpaceEpoch()
            // On VPS both channels are allowed, and the named fallback flag lets a failed command
            // fall back to cached data.
            return skills.refresh(
                key = currentScope,
                isVpsActive = { AccioWorkRuntime.isDeviceConnectable() },
                metaAllowed = linkType == RcLinkType.VPS,
                fallbackToCacheOnCommandFailure = true,
                authoritativeSource = FeatureSource.COMMAND,
                command = {
                    runCatching {
                        val context = linkCoordinator.ensureWsReady(linkType, LinkReason.UNKNOWN).getOrThrow()
                        val response = context.manager.getSkillList(agentId).getOrThrow()
                        val result = FeatureResultValidator.requireValidResult(response.data?.result, "skill.list")
                        // Both fetches keep only skills whose isVisible is true and serialize that
                        // filtered list as the stored payload.
                        val bundles = SkillListParser.parseSkills(result).filter { it.isVisible() }
                        PayloadItems(bundles, JSON.toJSONString(bundles).toUtf8Bytes())
                    }
                },
                meta = if (linkType == RcLinkType.VPS) {
                    suspend {
                        runCatching {
                            // The meta skill query is called without agentId.
                            val result = metaManager.querySkills("0", null).getOrThrow()
                            val validated = FeatureResultValidator.requireValidListResult(result.dataRaw, "meta.skill.list")
                            val bundles = SkillListParser.parseSkills(validated).filter { it.isVisible() }
                            PayloadItems(bundles, JSON.toJSONString(bundles).toUtf8Bytes())
                        }
                    }
                } else {
                    null
                },
                isRequestCurrent = {
                    isSkillScopeCurrent(linkType, agentId, currentScope, currentEpoch)
                },
                publishCompatibilityState = { bundles, _ ->
                    AccioWorkRuntime.updateSkills(linkType, agentId, bundles)
                }
            )
        }

        // This path runs when the agent has no scope in the current space; a scopeResolver miss falls
        // through to the remote fallback.
        val loaded = readDisplayCache(keyForDisplay = { scopeResolver.resolveDisplayAgentScope(linkType, agentId) }) { bytes ->
            val text = bytes.decodePayload() ?: return@readDisplayCache null
            // The display-cache path parses without the isVisible filter.
            SkillListParser.parseSkills(text)
        }
        if (loaded == null) {
            return fetchRemoteFallback(FeatureKind.SKILL, linkType)
        }
        // The scope is resolved again because it may have appeared while the scopeResolver was loading;
        // the runtime is updated only if there is still none.
        if (scopeResolver.resolveAgentScopeInSpace(linkType, agentId) == null) {
            AccioWorkRuntime.updateSkills(linkType, agentId, loaded)
        }
        return Result.success(loaded)
    }

    /**
     * Pulls a JSON array out of a raw result. A trimmed array is returned as is, and anything not
     * starting with { gives "[]". For an object, a nested data object becomes the root when it
     * holds an array under a list key or has a total field. Then the first list key whose value
     * serializes to an array is returned. Examples: {"data":{"list":[1]}} gives [1], {"data":[2]}
     * gives [2], {"ok":true} gives "[]"; parse errors also give "[]".
     */
    fun extractListJson(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.startsWith("[")) return trimmed
        if (!trimmed.startsWith("{")) return "[]"
        return runCatching {
            val obj = JSON.parseObject(trimmed) ?: return "[]"
            val root = (obj.get("data") as? JSONObject)?.takeIf { data ->
                LIST_KEYS.any { data[it] is JSONArray } || data.containsKey("total")
            } ?: obj
            LIST_KEYS.firstNotNullOfOrNull { key ->
                root.get(key)?.let { JSON.toJSONString(it) }?.trim()?.takeIf { it.startsWith("[") }
            } ?: "[]"
        }.getOrDefault("[]")
    }

    fun filterHiddenConversations(items: List<ConversationVO>): List<ConversationVO> {
        // With no hidden ids, the input list itself is returned without copying.
        if (recentConversationIds.isEmpty()) return items
        return items.filterNot { recentConversationIds.contains(it.id) }
    }

    /**
     * Reports device connectability; flushPendingRefresh, currentPageSource and
     * isDeviceSourceReady all rely on it.
     */
    fun hasPendingRefresh(): Boolean = AccioWorkRuntime.isDeviceConnectable()

    /**
     * Page entries replace existing ones with the same id, existing entries whose ids are not on
     * the page are added, and the union is sorted newest first. With no existing items, the page
     * is returned unsorted.
     */
    fun mergeConversations(
        pageItems: List<ConversationVO>,
        existing: List<ConversationVO>
    ): List<ConversationVO> {
        if (existing.isEmpty()) return pageItems
        val pageIds = pageItems.asSequence().map { it.id }.toHashSet()
        val older = existing.filterNot { pageIds.contains(it.id) }
        return (pageItems + older).sortedWith(NewestFirstConversationComparator())
    }

    /**
     * Removing and then adding moves an id to the end of the insertion-ordered set. Once there are
     * more than 200 ids, eviction from the front drops those least recently marked.
     */
    fun markConversationRecent(conversationId: String) {
        recentConversationIds.remove(conversationId)
        recentConversationIds.add(conversationId)
        while (recentConversationIds.size > 200) {
            val oldest = recentConversationIds.firstOrNull() ?: break
            recentConversationIds.remove(oldest)
        }
    }


    /**
     * 清除所有缓存数据
     */
    internal suspend fun clearCache() {
        // The selected link is read before anything is cleared and is then passed to the sync
        // calls for devices, skills and conversations.
        val linkType = linkCoordinator.selectedLinkTypeFlow.value
        cacheStore.clearAll()
        stateStore.clear()
        // Emptying activeAccountKeys lets migrateLegacyAgentCache try every key again after the
        // caches are wiped.
        agentLock.withLock { activeAccountKeys.clear() }
        devices.sync(linkType)
        skills.sync(linkType)
        conversations.sync(linkType)
        // Scope resolution is invalidated last, after the stores and coordinators.
        scopeResolver.invalidateAll()
    }

    fun suspendPendingRefresh(linkType: RcLinkType) {
        // Cancels pending refreshes for every FeatureKind on this link in one call.
        pendingRegistry.cancelFeatures(FeatureKind.entries, linkType)
    }

    /**
     * Copies the newest non-empty legacy agent entry into an agent scope that has no cache entry
     * yet, at most once per key while the key stays in activeAccountKeys. Legacy scopes are probed
     * by epoch offsets 0 through 32, stopping at the first offset that does not resolve. Among the
     * entries that decode to at least one agent, the one with the largest savedAt wins.
     */
    suspend fun migrateLegacyAgentCache(
        linkType: RcLinkType,
        scope: FeatureScopeKey,
        activationEpoch: Long,
    ) {
        agentLock.withLock {
            // add returns false for a key already attempted, so repeat calls return at once.
            if (!activeAccountKeys.add(scope.cacheKey)) return
            // A scope that already has an entry stays marked and is never migrated.
            if (cacheStore.read(scope, 1) != null) return
            // Pick the newest non-empty legacy agent scopeResolver, probing epoch offsets until one cannot be resolved
            var eligible: FeatureCacheEntry? = null
            for (offset in 0L until 33L) {
                val source = scopeResolver.resolveScopeAtEpoch(linkType, offset) ?: break
                val entry = cacheStore.read(source, 1)
                if (entry != null) {
                    val agents = AgentListCodec.decode(entry.payload) as Collection<AgentVO>?
                    if (!agents.isNullOrEmpty() && (eligible == null || entry.savedAt > eligible.savedAt)) {
                        eligible = entry
                    }
                }
            }
            val current = scopeResolver.resolveFeatureScope(linkType, FeatureKind.AGENT)
            // If the agent scope or epoch moved during probing, nothing is written and the key is
            // unmarked so that a later call retries.
            if (current?.cacheKey != scope.cacheKey || scopeResolver.currentSpaceEpoch() != activationEpoch) {
                activeAccountKeys.remove(scope.cacheKey)
                return
            }
            // With no eligible entry, the key stays marked, so the probe is not repeated.
            if (eligible == null) return
            // The legacy entry is written unchanged, keeping its savedAt and source; any result
            // other than WRITTEN unmarks the key for a retry.
            val result = cacheStore.write(scope, eligible)
            if (result != FeatureCacheWriteResult.WRITTEN) activeAccountKeys.remove(scope.cacheKey)
            DplLogger.logInfo("AccioWork-FeatureCoordinator", "agent_catalog_legacy_cache_migration linkType=$linkType result=$result")
        }
    }

    /**
     * Removes one conversation from the conversation scope's cached list and marks its id hidden,
     * so later merges and overwrites drop it as well.
     */
    suspend fun removeConversation(linkType: RcLinkType, conversationId: String) {
        conversationLock.withLock {
            if (conversationId.isBlank()) return
            val scope = scopeResolver.resolveFeatureScope(linkType, FeatureKind.CONVERSATION) ?: return
            // The state snapshot is preferred over the decoded cache. With neither, nothing is
            // changed and the id is not marked.
            val current =
                stateStore.snapshotOrNull<List<ConversationVO>>(scope)?.value
                    ?: cacheStore.read(scope, 1)?.let { parseConversations(it.payload) }
                    ?: return
            // The id is marked hidden even when it is not in the current list.
            markConversationRecent(conversationId)
            val updated = current.filterNot { it.id == conversationId }
            // An unchanged size means the id was absent, so no write is made.
            if (updated.size == current.size) return
            val payload = JSON.toJSONString(updated)
            conversations.cacheResult(scope, updated, payload.toUtf8Bytes())
        }
    }

    /**
     * Makes no request: it returns a failed Result with FeatureUnavailableException naming the
     * link and feature, typed to whatever the caller returns.
     */
    fun <T> fetchRemoteFallback(
        feature: FeatureKind,
        linkType: RcLinkType,
    ): Result<T> =
        Result.failure(FeatureUnavailableException("Missing account or environment for $linkType $feature"))

    // This part of the AccioWorkFeatureCoordinator class covers reporting lost VPS session-list
    // entries, link idle checks, incoming payload handling, page-completeness checks, account resets,
    // conversation scopeResolver reads and writes, and the shared constants and nested types.
    // Members used here and declared in other parts:
    //   fun parseConversations(payload: ByteArray): List<ConversationVO>?
    //   fun clearAll()
    //   fun clearAccount(accountKey: String)
    //   fun limitConversations(conversations: List<ConversationVO>): List<ConversationVO>
    //   fun filterHiddenConversations(items: List<ConversationVO>): List<ConversationVO>
    //   fun extractListJson(raw: String): String

    /**
     * All list coordinators share one refreshLock, cacheStore and pendingRegistry registry, so
     * the account and global resets clear pending refreshes for every feature kind together.
     */





    suspend fun reportVpsSessionListLossIfNeeded(
        scope: FeatureScope,
        serverItems: List<ConversationVO>,
    ) {
        // When there is no cached list, or only an empty one, there is nothing to compare and no
        // event is sent.
        val cached = cacheStore.read(scope, 1) ?: return
        val localItems = parseConversations(cached.payload)
            ?.takeIf { it.isNotEmpty() }
            ?: return
        val serverIds = serverItems.mapTo(hashSetOf()) { it.id }
        // 服务端返回第一页满页时，只比较相同时间窗口内的 cid，避免本地历史会话造成假丢失。
        val comparableLocalIds = if (serverItems.size >= 20) {
            // Only when the server page is full (20 or more items) are local items limited to
            // those newer than the oldest server item. For example, if the oldest server updatedAt
            // is 1000, a local item at 900 is ignored and one at 1500 is compared.
            val oldestServerSession = serverItems.minOfOrNull { it.updatedAt } ?: 0L
            localItems
                .filter { it.updatedAt > oldestServerSession }
                .mapTo(hashSetOf()) { it.id }
        } else {
            localItems.mapTo(hashSetOf()) { it.id }
        }
        // Lost ids are the compared local ids that the server did not return.
        val lostIds = comparableLocalIds - serverIds
        if (lostIds.isEmpty()) return

        // The event lists the lost ids sorted and joined with "|".
        WorkTelemetry.emitEvent(
            "vps_session_list_loss",
            mapOf(
                "rcLinkType" to "VPS",
                "serverCount" to serverItems.size,
                "localCount" to localItems.size,
                "lostCount" to lostIds.size,
                "lostCidSet" to lostIds.sorted().joinToString("|"),
            ),
        )
    }

    /**
     * A link is idle while its catalog state has no agents and is not marked as a complete
     * snapshot, so a complete but empty catalog is not idle.
     */
    fun isLinkIdle(linkType: RcLinkType): Boolean {
        val status = AccioWorkRuntime.agentCatalogStateFor(linkType).value
        return status.agentList.isEmpty() && !status.isCompleteSnapshot
    }

    /**
     * Routes the digest stored in an agent payload into ConversationOptionsCache. Payloads without
     * a session id or language are ignored, as are those for another agent scope or another app
     * language.
     */
    fun handleIncomingPayload(payload: ByteArray, scope: FeatureScope, linkType: RcLinkType) {
        val targetSessionId = Codec2.readSessionId(payload) ?: return
        val targetLanguage = Codec2.readLanguage(payload) ?: return

        val currentScope = scopeResolver.resolveFeatureScope(linkType, FeatureKind.AGENT)
        if (
            currentScope?.cacheKey != scope.cacheKey ||
            targetLanguage != LanguageManager.currentLanguage()
        ) {
            return
        }

        val sessionId = linkCoordinator.getRemoteManager(linkType).getTargetDeviceId()
        // With no target device yet, the digest is stored as a display digest for the account and
        // language, and the payload's session id is not compared.
        if (sessionId.isNullOrBlank()) {
            val digest = Codec2.readDigest(payload)
            if (digest != null) {
                ConversationOptionsCache.storeDisplayDigest(
                    raw = digest.toJSONString(),
                    linkType = linkType,
                    accountKey = scope.accountKey,
                    language = targetLanguage,
                )
            }
            return
        }

        // A payload for a different target device is ignored.
        if (targetSessionId != sessionId) {
            return
        }

        // A matching payload without a digest only triggers notifyIfChanged; one with a digest is
        // stored as that target's options.
        val digest = Codec2.readDigest(payload)
            ?: run {
                ConversationOptionsCache.notifyIfChanged(
                    linkType,
                    sessionId,
                    scope.accountKey,
                    targetLanguage,
                )
                return
            }

        ConversationOptionsCache.storeTargetOptions(
            raw = digest.toJSONString(),
            linkType = linkType,
            targetId = targetSessionId,
            accountKey = scope.accountKey,
            language = targetLanguage,
        )
    }

    /**
     * 为缺少 id 的 Agent 补上 id：
     * - 已有非空 id 的保持不变
     * - 否则取非空的 agentId 写入 id 键，agentId 也为空时不写入
     * 解析失败时原样返回。
     */
    fun normalizeAgentIds(raw: String): String {
        return runCatching {
            // A JSON null array returns the raw text unchanged, and elements that are not objects
            // are skipped. Example: [{"agentId":"a1"}] becomes [{"agentId":"a1","id":"a1"}], while
            // [{"id":"x","agentId":"a1"}] is left as is.
            val arr = com.alibaba.fastjson.JSON.parseArray(raw) ?: return raw
            for (i in 0 until arr.size) {
                val obj = arr[i] as? com.alibaba.fastjson.JSONObject ?: continue
                val rawId = obj.getString("id")
                if (!rawId.isNullOrBlank()) continue
                val agentId = obj.getString("agentId")?.takeIf { it.isNotBlank() } ?: continue
                obj.put("id", agentId)
            }
            arr.toJSONString()
        }.getOrDefault(raw)
    }

    /**
     * 判断一页 Agent 分页数据是否已经到末页。
     */
    fun isPageComplete(
        outcome: AgentPageOutcome,
        pageIndex: Int,
        fetchedCount: Int,
    ): Boolean {
        if (outcome.result.isSuccess && outcome.source == FeatureSource.COMMAND &&
            (outcome.pageRawCount ?: 0) > 0 && pageIndex + 1 >= 10
        ) {
            outcome.total
        }
        // The returned value is PageEndChecker.hasMorePages for this outcome; both catalog refresh
        // loops fetch another page while it is true.
        return PageEndChecker.hasMorePages(
            outcome.result.isSuccess,
            outcome.source == FeatureSource.COMMAND,
            outcome.pageRawCount,
            fetchedCount,
            outcome.total,
            pageIndex,
        )
    }

    fun resetForAccount(previousAccountId: String?) {
        // A null or blank account id does nothing. Otherwise the account key is derived through
        // FeatureScope.forDevice from the trimmed id.
        val accountKey = previousAccountId?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { FeatureScope.forDevice(it).accountKey }
            ?: return
        clearAccount(accountKey)
        pendingRegistry.removeForAccount(accountKey)
        // cacheStore is not touched here, so the account's cached payloads remain.
        stateStore.removeByAccountKey(accountKey)
    }

    fun resetAll() {
        // Clears the coordinators, pending refreshes and state snapshots but not cacheStore, which
        // clearCache also empties.
        clearAll()
        pendingRegistry.clear()
        stateStore.clear()
    }

    /**
     * 在当前会话作用域与空间 epoch 仍与预期一致时，用给定会话覆盖会话列表缓存。
     */
    internal suspend fun overwriteConversations(
        linkType: RcLinkType,
        conversations: List<ConversationVO>,
        expectedKey: String?,
        expectedEpoch: Long,
    ) {
        conversationLock.withLock {
            // Nothing is written when the conversation scope is unresolved, its cache key differs
            // from expectedKey, or the epoch has changed.
            val scope = scopeResolver.resolveFeatureScope(linkType, FeatureKind.CONVERSATION) ?: return@withLock
            if (scope.cacheKey != expectedKey || scopeResolver.currentSpaceEpoch() != expectedEpoch) {
                return@withLock
            }
            // Hidden ids are filtered out, the items are converted, and the list is cut to the 200
            // newest before caching.
            val hiddenFiltered = filterHiddenConversations(conversations)
            val normalized = ConversationConverter.convert(hiddenFiltered)
            val cached = limitConversations(normalized)
            val json = JSON.toJSONString(cached)
            this.conversations.cacheResult(
                scope,
                cached,
                json.toUtf8Bytes(),
            )
        }
    }

    /** Overwrites the link's cached conversation list with [items] in the current scope and space epoch. */
    suspend fun applyServerItems(linkType: RcLinkType, items: List<ConversationVO>) {
        val scope = scopeResolver.resolveFeatureScope(linkType, FeatureKind.CONVERSATION) ?: return
        // The key and epoch are captured here and checked again under conversationLock, so the
        // overwrite is skipped only if the scope changes between these two points.
        overwriteConversations(linkType, items, scope.cacheKey, scopeResolver.currentSpaceEpoch())
    }

    /**
     * Caches [conversations] when the display scope (its scopeKey) and the space epoch are still
     * the ones the caller captured.
     */
    internal suspend fun persistConversations(
        linkType: RcLinkType,
        conversations: List<ConversationVO>,
        expectedScopeKey: String,
        expectedEpoch: Long,
    ) {
        // The caller's scopeKey is checked against the display scope; the display scope's cacheKey
        // must then also match the non-display conversation scope inside overwriteConversations.
        val scope = scopeResolver.resolveDisplayFeatureScope(linkType, FeatureKind.CONVERSATION) ?: return
        if (scope.scopeKey != expectedScopeKey) return
        overwriteConversations(linkType, conversations, scope.cacheKey, expectedEpoch)
    }

    /** 解析 JSON 数组为会话列表，解析失败时返回空列表 */
    internal fun parseConversationsJson(raw: String): List<ConversationVO> {
        // Any shape that extractListJson handles is accepted; text that cannot be bound, or a JSON
        // null, gives an empty list.
        val normalized = extractListJson(raw)
        return runCatching { JSON.parseArray(normalized, ConversationVO::class.java) }
            .getOrDefault(emptyList())
            .orEmpty()
    }

    fun getCachedConversations(linkType: RcLinkType): List<ConversationVO>? {
        // Reads only the in-memory snapshot; unlike peekConversationsFromDisk, cached bytes are
        // never decoded here.
        val scope = scopeResolver.resolveDisplayFeatureScope(linkType, FeatureKind.CONVERSATION) ?: return null
        return stateStore.snapshotOrNull<List<ConversationVO>>(scope)?.value as List<ConversationVO>?
    }

    /** The VPS command source is active, so a conversation page can be fetched now. */
    private fun currentPageSource(): Boolean = hasPendingRefresh()

    /** Device lists come from the pairing API, which follows the same readiness. */
    private fun isDeviceSourceReady(): Boolean = hasPendingRefresh()

    /** Conversation snapshots are read from the state store; nothing else is kept in step. */
    private fun ignoreConversationSnapshot(items: List<ConversationVO>, source: FeatureSource) = Unit

    /** Device snapshots are applied by refreshDevices' caller; the coordinator keeps none. */
    private fun ignoreSnapshot(items: List<RcPcDevice>, source: FeatureSource) = Unit

    /** Plugin selections are read per conversation from the state store only. */
    private fun ignoreSkillSnapshot(items: List<String>, source: FeatureSource) = Unit

    /**
     * A parked agent refresh counts as done once cached agents can be read for a current request;
     * otherwise (its scope moved on, e.g. the sandbox's storage key came with the link) the link's
     * catalog is refreshed again at its current scope.
     */
    private suspend fun readCachedAgents(isRequestCurrent: () -> Boolean, linkType: RcLinkType): Boolean =
        isRequestCurrent() && loadCachedAgents(linkType) != null || refreshAgentCatalog(linkType).isSuccess

    /** Writes a conversation page payload to the conversation scope's cache and state. */
    private suspend fun persistConversationPayload(payload: ByteArray, scope: FeatureCacheKey, linkType: RcLinkType) {
        // Unparseable payloads are ignored; otherwise the original bytes are cached unchanged
        // alongside the parsed items.
        val items = parseConversations(payload) ?: return
        conversations.cacheResult(scope, items, payload)
    }

    /**
     * Result of one agent page. pageRawCount and total are null unless the command fetch ran, and
     * source is null when no agent scope resolved.
     */
    data class AgentPageOutcome(
        val result: Result<List<AgentVO>>,
        val source: FeatureSource?,
        val pageRawCount: Int?,
        val total: Int?,
        val authoritativeSuccess: Boolean,
    )

    /** UTF-8 编码字符串为字节数组 */
    private fun String.toUtf8Bytes(): ByteArray = toByteArray(StandardCharsets.UTF_8)

    /** UTF-8 字节数组还原字符串 */
    private fun ByteArray.decodePayload(): String = String(this, StandardCharsets.UTF_8)
}
