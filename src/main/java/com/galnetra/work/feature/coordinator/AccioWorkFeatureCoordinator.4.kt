package com.galnetra.work.feature.coordinator

import com.galnetra.work.feature.FeatureSource
import com.galnetra.work.feature.cache.FeatureCacheStore
import com.galnetra.work.runtime.vo.ConversationVO
import com.galnetra.work.sdk.aichat.remote.command.MetaManager
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.alibaba.fastjson.JSON
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.AiChatLinkResolver
import unnamed.FeatureCacheEntry
import unnamed.FeatureStateStore
import unnamed.ModelVO
import unnamed.ResourceState
import unnamed.Skill

class AccioWorkFeatureCoordinator(
    private val metaManager: MetaManager,
    private val cache: AiChatLinkResolver,
    private val cacheStore: FeatureCacheStore,
) {
    private val cacheGate = FeatureStateStore()
    private val refreshLock = Mutex()
    private val agentCatalogMutex = Mutex()

    val deviceCoordinator = ListFeatureCoordinator(
        resource = FeatureNames.DEVICES,
        maxStaleMillis = RC_DEVICE_MAX_STALE_MS,
        jsonType = JsonType.LIST,
        elementSerializer = RcPcDevice.serializer(),
    )

    val modelCoordinator = ListFeatureCoordinator(
        resource = FeatureNames.MODELS,
        maxStaleMillis = RC_MODEL_MAX_STALE_MS,
        jsonType = JsonType.LIST,
        elementSerializer = ModelVO.serializer(),
    )

    val bundleCoordinator = ListFeatureCoordinator(
        resource = FeatureNames.BUNDLES,
        maxStaleMillis = RC_BUNDLE_MAX_STALE_MS,
        jsonType = JsonType.LIST,
        elementSerializer = Skill.serializer(),
    )

    val conversationCoordinator = ListFeatureCoordinator(
        resource = FeatureNames.CONVERSATIONS,
        maxStaleMillis = RC_CONVERSATION_MAX_STALE_MS,
        jsonType = JsonType.LIST,
        elementSerializer = ConversationVO.serializer(),
    )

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
        // Without a resolvable scope the fetch is never called.
        val scope = cache.resolveGroupScope(linkType, group, requireProject = false)
            ?: return Result.failure(FeatureUnavailableException("Conversation count scope unavailable"))
        val startEpoch = cache.spaceEpoch
        // The version is taken before the fetch and stored on the committed state, so a false
        // commit below is reported as a stale result.
        val startVersion = cacheGate.bumpVersion(scope)
        // A fetch failure is returned unchanged and nothing is cached. The fetch runs outside the
        // lock so a slow call doesn't block other commits.
        val result = fetch().getOrElse { return Result.failure(it) }
        return refreshLock.withLock {
            // Re-checked under the lock because the fetch ran unlocked: a space epoch change, or
            // the group now resolving to another cache key, drops the result without touching
            // either store.
            if (cache.spaceEpoch != startEpoch || cache.resolveGroupScope(linkType, group, requireProject = false)?.cacheKey != scope.cacheKey) {
                return Result.failure(FeatureStaleResultException())
            }
            // One timestamp serves as both the state's updatedAt and the entry's cached and
            // accessed times.
            val now = System.currentTimeMillis()
            val committed = cacheGate.commit(
                key = scope,
                state = ResourceState(
                    value = result,
                    source = FeatureSource.COMMAND,
                    updatedAt = now,
                    isRefreshing = false,
                    error = null,
                    version = startVersion,
                ),
            )
            if (!committed) return Result.failure(FeatureStaleResultException())
            // Written only after the in-memory commit succeeds, and still under the lock, so
            // persisted entries follow commit order.
            cacheStore.write(
                scope,
                FeatureCacheEntry(
                    schemaVersion = 1,
                    source = FeatureSource.COMMAND,
                    value = JSON.toJSONString(result).toUtf8Bytes(),
                    cachedAt = now,
                    lastAccessedAt = now,
                ),
            )
            Result.success(result)
        }
    }

    companion object {
        val names: List<String> = listOf(
            FeatureNames.DEVICES,
            FeatureNames.MODELS,
            FeatureNames.BUNDLES,
            FeatureNames.CONVERSATIONS,
        )
    }
}
