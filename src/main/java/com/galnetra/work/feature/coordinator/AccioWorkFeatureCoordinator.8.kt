package com.galnetra.work.feature.coordinator

import com.galnetra.work.feature.FeatureKind
import com.galnetra.work.feature.cache.FeatureCacheStore
import com.galnetra.work.link.AccioWorkLinkCoordinator
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.command.MetaManager
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.alibaba.fastjson.JSON
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.AiChatLinkResolver
import unnamed.Codec2
import unnamed.DplLogger
import unnamed.FeatureResultValidator
import unnamed.FeatureStateStore
import unnamed.ModelVO
import unnamed.Skill

class AccioWorkFeatureCoordinator(
    private val linkCoordinator: AccioWorkLinkCoordinator = AccioWorkLinkCoordinator.instance,
    metaManager: MetaManager = AccioWorkRuntime.instance.metaManager,
    cacheGate: FeatureStateStore = FeatureStateStore.instance,
) {
    private val metaManager = metaManager
    private val cache = AiChatLinkResolver.instance
    private val cacheStore = FeatureCacheStore.instance
    private val cacheGate = cacheGate
    private val deviceCoordinator = ListFeatureCoordinator<RcPcDevice>(
        logTag = "AccioWork-DeviceFeature",
        featureName = "devices",
        featureKind = FeatureKind.DEVICE,
        metaManager = metaManager,
        cacheGate = cacheGate,
        cacheStore = cacheStore,
    )
    private val modelCoordinator = ListFeatureCoordinator<ModelVO>(
        logTag = "AccioWork-ModelFeature",
        featureName = "model.list",
        featureKind = FeatureKind.MODEL,
        metaManager = metaManager,
        cacheGate = cacheGate,
        cacheStore = cacheStore,
    )
    private val skillCoordinator = ListFeatureCoordinator<Skill>(
        logTag = "AccioWork-SkillFeature",
        featureName = "skill.list",
        featureKind = FeatureKind.SKILL,
        metaManager = metaManager,
        cacheGate = cacheGate,
        cacheStore = cacheStore,
    )
    private val pendingRefreshes = PendingFeatureRefreshRegistry()
    private val refreshLock = Mutex()
    private val authoritativeMutex = Mutex()
    private val agentLock = Mutex()

    companion object {
        private const val DEFAULT_LIMIT = 20

        // Computed once when the companion initializes; agents cached later are not reflected.
        val listKeys: List<String> =
            AccioWorkRuntime.instance.getCachedAgents().map { it.agentId }
    }

    /**
     * Fills the agent display catalog for an idle link, from cache first and only for VPS from a
     * remote query. It returns without change when the scope is unresolved or goes stale.
     */
    suspend fun ensureAgentDisplayCatalog(linkType: RcLinkType) {
        // Cheap early exit; idleness is checked again under the mutex because it can change while
        // waiting for the lock.
        if (!isLinkIdle(linkType)) return
        authoritativeMutex.withLock {
            if (!isLinkIdle(linkType)) return
            val scope = cache.resolveFeatureScope(linkType, FeatureKind.AGENT)
            if (scope == null) {
                DplLogger.logInfo(
                    "AccioWork-FeatureCoordinator",
                    "display_catalog_wait_scope linkType=$linkType",
                )
                return
            }
            // Captured so later checks can drop results if the space changed across a suspension.
            val activationEpoch = cache.getSpaceEpoch()
            migrateLegacyAgentCache(linkType, scope, activationEpoch)
            val cached = cacheStore.read(scope, 1)
            val marker = cacheGate.snapshotOrNull(scope)
            // The in-memory marker wins over the decoded stored payload; neither yields an empty
            // list.
            val cachedCatalog = (marker?.value as List<*>?) ?: cached?.let { Codec2.instance.decodeList(it.payload) } ?: emptyList()
            // The scope may have changed while suspended; drop results for a stale scope.
            if (
                cache.resolveFeatureScope(linkType, FeatureKind.AGENT)?.cacheKey != scope.cacheKey ||
                cache.getSpaceEpoch() != activationEpoch ||
                !isLinkIdle(linkType)
            ) return
            if (cached != null) {
                handleIncomingPayload(cached.payload, scope, linkType)
            }
            // A non-empty cached catalog is final here and skips the remote query.
            if (cachedCatalog.isNotEmpty()) {
                AccioWorkRuntime.instance.updateAgentCatalog(linkType, cachedCatalog)
                return
            }
            DplLogger.logInfo(
                "AccioWork-FeatureCoordinator",
                "display_catalog_cache_miss linkType=$linkType",
            )
            // Only VPS links fall back to a remote query, and only while still idle.
            if (linkType != RcLinkType.VPS || !isLinkIdle(linkType)) return
            // Query, validation and parse failures all collapse to an empty list, which leaves the
            // catalog untouched.
            val remote = runCatching {
                val remotePayload = FeatureResultValidator.instance.requireValidListResult(
                    result = metaManager.queryAgents("0", null).getOrThrow().dataRaw,
                    featureCode = "meta.agent.list",
                )
                JSON.parseArray(normalizeAgentIds(remotePayload), AgentVO::class.java) ?: emptyList()
            }.getOrNull().orEmpty()
            if (remote.isEmpty()) return
            // The remote call suspended, so scope, epoch and idleness are checked again before
            // publishing.
            val liveScope = cache.resolveFeatureScope(linkType, FeatureKind.AGENT)
            if (
                liveScope?.cacheKey != scope.cacheKey ||
                cache.getSpaceEpoch() != activationEpoch ||
                !isLinkIdle(linkType)
            ) return
            AccioWorkRuntime.instance.updateAgentCatalog(linkType, remote, source = "meta")
        }
    }

}
