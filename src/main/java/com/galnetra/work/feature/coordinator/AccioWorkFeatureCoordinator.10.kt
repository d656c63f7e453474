package com.galnetra.work.feature.coordinator

import com.galnetra.work.feature.FeatureKind
import com.galnetra.work.feature.cache.FeatureCacheStore
import com.galnetra.work.feature.cache.FeatureCacheWriteResult
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.runtime.vo.ConversationVO
import com.galnetra.work.sdk.aichat.remote.command.MetaManager
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.alibaba.fastjson.JSON
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.AgentListCodec
import unnamed.AiChatLinkResolver
import unnamed.DplLogger
import unnamed.FeatureCacheEntry
import unnamed.FeatureScopeKey
import unnamed.FeatureStateStore
import unnamed.ModelVO
import unnamed.Skill

@Singleton
class AccioWorkFeatureCoordinator internal constructor(
    private val metaManager: MetaManager,
    private val cache: AiChatLinkResolver,
    private val cacheStore: FeatureCacheStore,
    private val cacheGate: FeatureStateStore,
    private val remoteFetcher: FeatureRemoteFetcher,
    private val pendingRefreshes: PendingFeatureRefreshRegistry,
    private val refreshLock: Mutex,
    private val agentLock: Mutex,
    private val currentAgentAccessKeys: MutableSet<String>,
    private val deviceCoordinator: ListFeatureCoordinator<RcPcDevice>,
    private val agentCoordinator: ListFeatureCoordinator<AgentVO>,
    private val modelCoordinator: ListFeatureCoordinator<ModelVO>,
    private val bundleCoordinator: ListFeatureCoordinator<Skill>,
    private val conversationLock: Mutex,
    private val conversationCoordinator: ListFeatureCoordinator<ConversationVO>,
) {
    @Inject
    constructor(
        metaManager: MetaManager,
        cache: AiChatLinkResolver,
        cacheStore: FeatureCacheStore,
        cacheGate: FeatureStateStore,
        remoteFetcher: FeatureRemoteFetcher,
        pendingRefreshes: PendingFeatureRefreshRegistry,
    ) : this(
        metaManager = metaManager,
        cache = cache,
        cacheStore = cacheStore,
        cacheGate = cacheGate,
        remoteFetcher = remoteFetcher,
        pendingRefreshes = pendingRefreshes,
        refreshLock = Mutex(),
        agentLock = Mutex(),
        currentAgentAccessKeys = mutableSetOf(),
        deviceCoordinator =
            ListFeatureCoordinator(
                feature = FeatureKind.DEVICE,
                remote = remoteFetcher.deviceFetcher(),
                cache = cache,
                cacheStore = cacheStore,
                cacheGate = cacheGate,
                pendingRefreshes = pendingRefreshes,
            ),
        agentCoordinator =
            ListFeatureCoordinator(
                feature = FeatureKind.AGENT,
                remote = remoteFetcher.agentFetcher(),
                cache = cache,
                cacheStore = cacheStore,
                cacheGate = cacheGate,
                pendingRefreshes = pendingRefreshes,
            ),
        modelCoordinator =
            ListFeatureCoordinator(
                feature = FeatureKind.MODEL,
                remote = remoteFetcher.modelFetcher(),
                cache = cache,
                cacheStore = cacheStore,
                cacheGate = cacheGate,
                pendingRefreshes = pendingRefreshes,
            ),
        bundleCoordinator =
            ListFeatureCoordinator(
                feature = FeatureKind.BUNDLE,
                remote = remoteFetcher.bundleFetcher(),
                cache = cache,
                cacheStore = cacheStore,
                cacheGate = cacheGate,
                pendingRefreshes = pendingRefreshes,
            ),
        conversationLock = Mutex(),
        conversationCoordinator =
            ListFeatureCoordinator(
                feature = FeatureKind.CONVERSATION,
                remote = remoteFetcher.conversationFetcher(),
                cache = cache,
                cacheStore = cacheStore,
                cacheGate = cacheGate,
                pendingRefreshes = pendingRefreshes,
            ),
    )

    /**
     * 清除所有缓存数据
     */
    internal suspend fun clearCache() {
        val linkType = activeLinkType()
        // Both stores are emptied before the coordinators sync, so the sync starts from empty
        // caches.
        cacheStore.clearAll()
        cacheGate.clearAll()
        // Clearing the keys lets legacy agent migration run again after the stores are wiped.
        agentLock.withLock { currentAgentAccessKeys.clear() }
        deviceCoordinator.sync(linkType)
        bundleCoordinator.sync(linkType)
        conversationCoordinator.sync(linkType)
        cache.invalidateAll()
    }

    /**
     * This cancels pending refreshes for every feature kind on this link type.
     */
    fun suspendPendingRefresh(linkType: RcLinkType) {
        pendingRefreshes.cancelFeatures(FeatureKind.entries, linkType)
    }

    suspend fun migrateLegacyAgentCache(
        linkType: RcLinkType,
        scope: FeatureScopeKey,
        activationEpoch: Long,
    ) {
        agentLock.withLock {
            // A scope key gets only one migration attempt while it stays in this set. The key is
            // removed below when the scope goes stale or the write fails, so a later call can
            // retry.
            if (!currentAgentAccessKeys.add(scope.cacheKey)) return
            if (cacheStore.read(scope, 1) != null) return
            // Pick the newest non-empty legacy agent cache, probing epoch offsets until one cannot be resolved
            var eligible: FeatureCacheEntry? = null
            // Probes offsets 0 through 32 at most. An offset that cannot be resolved ends the
            // search early.
            for (offset in 0L until 33L) {
                val source = cache.resolveScopeAtEpoch(linkType, offset) ?: break
                val entry = cacheStore.read(source, 1)
                if (entry != null) {
                    val agents = AgentListCodec.decode(entry.payload) as Collection<AgentVO>?
                    if (!agents.isNullOrEmpty() && (eligible == null || entry.savedAt > eligible.savedAt)) {
                        eligible = entry
                    }
                }
            }
            // Probing can take a while, so the target scope and the space epoch are checked again
            // before writing. A mismatch drops the key so the migration can run later against the
            // current scope.
            val current = cache.resolveFeatureScope(linkType, FeatureKind.AGENT)
            if (current?.cacheKey != scope.cacheKey || cache.spaceEpoch != activationEpoch) {
                currentAgentAccessKeys.remove(scope.cacheKey)
                return
            }
            // With nothing to migrate, the key stays in the set and this scope is not probed
            // again.
            if (eligible == null) return
            val result = cacheStore.write(scope, eligible)
            // Any result other than WRITTEN re-enables the migration for this scope.
            if (result != FeatureCacheWriteResult.WRITTEN) currentAgentAccessKeys.remove(scope.cacheKey)
            DplLogger.logInfo("AccioWork-FeatureCoordinator", "agent_catalog_legacy_cache_migration linkType=$linkType result=$result")
        }
    }

    suspend fun removeConversation(linkType: RcLinkType, conversationId: String) {
        conversationLock.withLock {
            if (conversationId.isBlank()) return
            val scope = cache.resolveFeatureScope(linkType, FeatureKind.CONVERSATION) ?: return
            // The in-memory snapshot is preferred and the stored payload is the fallback. If
            // neither exists there is nothing to remove.
            val current =
                cacheGate.snapshotOrNull<List<ConversationVO>>(scope)?.value
                    ?: cacheStore.read(scope, 1)?.let { parseConversations(it.payload) }
                    ?: return
            // The id is marked even when it is not in the current list.
            markConversationRecent(conversationId)
            val updated = current.filterNot { it.id == conversationId }
            // An unchanged size means the id was absent, so nothing is written.
            if (updated.size == current.size) return
            val payload = JSON.toJSONString(updated)
            conversationCoordinator.applyLocalUpdate(scope, updated, payload.toUtf8Bytes())
        }
    }

    /**
     * This always fails, so T is never produced and callers can use any type.
     */
    fun <T> fetchRemoteFallback(
        feature: FeatureKind,
        linkType: RcLinkType,
    ): Result<T> =
        Result.failure(FeatureUnavailableException("Missing account or environment for $linkType $feature"))

    companion object {
        fun getNames(): List<String> = listOf(
            DpaiTextConstants.AI_CHAT_REMOTE_COMMAND,
            DpaiTextConstants.AGENT_PLATFORM,
        )
    }
}
