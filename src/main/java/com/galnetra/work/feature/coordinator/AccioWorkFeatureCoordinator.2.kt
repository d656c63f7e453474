package com.galnetra.work.feature.coordinator

import com.galnetra.work.feature.FeatureKind
import com.galnetra.work.feature.cache.FeatureCacheStore
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.runtime.vo.ConversationVO
import com.galnetra.work.sdk.aichat.remote.command.MetaManager
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.AiChatLinkResolver
import unnamed.FeatureCacheKey
import unnamed.FeatureStateStore
import unnamed.ModelVO
import unnamed.Skill

class AccioWorkFeatureCoordinator internal constructor(
    private val metaManager: MetaManager,
    private val cache: AiChatLinkResolver,
    private val cacheStore: FeatureCacheStore,
    private val cacheGate: FeatureStateStore,
    private val pendingRefreshes: PendingFeatureRefreshRegistry,
    private val refreshLock: Mutex,
    private val agentCatalogMutex: Mutex,
    private val authoritativeMutex: Mutex,
    private val agentLock: Mutex,
    private val accountKeys: Set<String>,
    private val deviceCoordinator: ListFeatureCoordinator<RcPcDevice>,
    private val modelCoordinator: ListFeatureCoordinator<ModelVO>,
    private val bundleCoordinator: ListFeatureCoordinator<Skill>,
    private val conversationCoordinator: ListFeatureCoordinator<ConversationVO>,
) {

    suspend fun <T : Any> readDisplayCache(
        keyForDisplay: () -> FeatureCacheKey?,
        decode: (ByteArray) -> T?,
    ): T? {
        val key = keyForDisplay() ?: return null
        val epochAtStart = cache.getSpaceEpoch()
        val fresh = cacheGate.snapshotOrNull(key)?.value as? T
        val cached = fresh ?: cacheStore.read(key, 1)?.let { entry -> decode(entry.payload) }
        // A tick during load may make `cached` describe a previous space/key; if it
        // no longer belongs to the current display scope, drop it.
        val epochMoved = cache.getSpaceEpoch() != epochAtStart
        // Comparing `cacheKey` after the load catches a display-scope change that did not bump the
        // space epoch.
        return if (epochMoved || keyForDisplay()?.cacheKey != key.cacheKey) {
            null
        } else {
            // A snapshot published while the disk entry was decoding is newer than `cached`, so it
            // is re-read here and preferred.
            cacheGate.snapshotOrNull(key)?.value as? T ?: cached
        }
    }

    /**
     * Holding the mutex for the whole loop keeps two catalog refreshes from interleaving their
     * pages.
     */
    suspend fun refreshAgentCatalog(linkType: RcLinkType): Result<List<AgentVO>> = agentCatalogMutex.withLock {
        val initialKey = cache.resolveFeatureScope(linkType, FeatureKind.AGENT)?.cacheKey
        val initialEpoch = cache.getSpaceEpoch()
        var pageIndex = 0
        var pageOutcome = refreshAgentsPageLocked(
            linkType = linkType,
            pageIndex = pageIndex,
            pageSize = 20,
        )
        // Stays true only if every fetched page is authoritative; one non-authoritative page marks
        // the merged catalog as non-authoritative.
        var allAuthoritative = pageOutcome.isAuthoritative
        // A page with no raw count adds zero, so it does not advance the running total that
        // `isPageComplete` checks.
        var fetchedCount = pageOutcome.pageRawCountOrNull ?: 0
        while (isPageComplete(pageOutcome, pageIndex, fetchedCount)) {
            pageIndex++
            pageOutcome = refreshAgentsPageLocked(
                linkType = linkType,
                pageIndex = pageIndex,
                pageSize = 20,
            )
            allAuthoritative = allAuthoritative && pageOutcome.isAuthoritative
            fetchedCount += pageOutcome.pageRawCountOrNull ?: 0
        }
        if (applyCommandOutcome(
                linkType = linkType,
                initialKey = initialKey,
                initialEpoch = initialEpoch,
                outcome = pageOutcome,
                fetchedCount = fetchedCount,
                allAuthoritative = allAuthoritative,
            )
        ) {
            // The scope is resolved again so the pending refresh is cleared for the scope current
            // now, and only when the outcome was applied.
            cache.resolveFeatureScope(linkType, FeatureKind.AGENT)?.let(pendingRefreshes::unregister)
        }
        // Only the last page's result is returned, not a merged list.
        pageOutcome.result
    }

    suspend fun refreshAgentCatalogAuthoritatively(
        linkType: RcLinkType,
        isRequestCurrent: () -> Boolean,
    ): Boolean = agentCatalogMutex.withLock {
        if (!isRequestCurrent()) return@withLock false
        val scope = cache.resolveFeatureScope(linkType, FeatureKind.AGENT) ?: return@withLock false
        val key = scope.cacheKey ?: return@withLock false
        val initialEpoch = cache.getSpaceEpoch()
        var pageIndex = 0
        var pageOutcome = refreshAgentsPageLocked(
            linkType = linkType,
            pageIndex = pageIndex,
            pageSize = 20,
        )
        // Any non-authoritative page makes the whole pass fail, which is why `allAuthoritative`
        // can be passed as true below.
        if (!pageOutcome.isAuthoritative) return@withLock false
        var fetchedCount = pageOutcome.pageRawCountOrNull ?: 0
        while (isPageComplete(pageOutcome, pageIndex, fetchedCount)) {
            if (!isRequestCurrent()) return@withLock false
            pageIndex++
            pageOutcome = refreshAgentsPageLocked(
                linkType = linkType,
                pageIndex = pageIndex,
                pageSize = 20,
            )
            if (!pageOutcome.isAuthoritative) return@withLock false
            val currentKey = cache.resolveFeatureScope(linkType, FeatureKind.AGENT)?.cacheKey
            // Paging stops as soon as the agent scope resolves to a different cache key, so pages
            // from two scopes are never merged.
            if (currentKey != key) return@withLock false
            fetchedCount += pageOutcome.pageRawCountOrNull ?: 0
        }
        if (!isRequestCurrent()) return@withLock false
        if (!applyCommandOutcome(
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
        cache.resolveFeatureScope(linkType, FeatureKind.AGENT)?.let(pendingRefreshes::unregister)
        true
    }

    companion object {
        const val DEFAULT_PAGE_SIZE = 200
    }
}
