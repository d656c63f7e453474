package com.galnetra.work.feature.coordinator

import com.galnetra.work.feature.FeatureKind
import com.galnetra.work.feature.FeatureSource
import com.galnetra.work.feature.cache.FeatureCacheStore
import com.galnetra.work.history.HistoryMessagePrefetchCoordinator
import com.galnetra.work.history.HistoryPrefetchScope
import com.galnetra.work.link.AccioWorkLinkCoordinator
import com.galnetra.work.runtime.vo.ConversationVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.galnetra.work.session.AccioWorkServices
import com.alibaba.fastjson.JSON
import kotlin.Result
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.AppSpaceIdResolver
import unnamed.ComposePluginItem
import unnamed.ConversationConverter
import unnamed.ConversationListInput
import unnamed.FeatureResult
import unnamed.FeatureResultValidator
import unnamed.FeatureStateStore
import unnamed.ListFetchResult
import unnamed.ModelVO
import unnamed.Skill

class AccioWorkFeatureCoordinator {
    private val linkCoordinator: AccioWorkLinkCoordinator
    private val cache: AppSpaceIdResolver
    private val cacheStore: FeatureCacheStore
    private val stateStore: FeatureStateStore
    private val modelLock: Mutex
    private val skillLock: Mutex
    private val pluginLock: Mutex
    private val deviceCoordinator: ListFeatureCoordinator<RcPcDevice>
    private val modelCoordinator: ListFeatureCoordinator<ModelVO>
    private val skillCoordinator: ListFeatureCoordinator<Skill>
    private val pluginCoordinator: ListFeatureCoordinator<ComposePluginItem>
    private val conversationLock: Mutex
    private val conversationCoordinator: ListFeatureCoordinator<ConversationVO>

    suspend fun refreshConversations(
        linkType: RcLinkType,
        existing: List<ConversationVO>,
        forMessagePrefetch: Boolean
    ): Result<List<ConversationVO>> = conversationLock.withLock {
        val kind = FeatureKind.CONVERSATION
        // When no feature scope resolves, the remote fallback bypasses the coordinator but still
        // runs under conversationLock.
        val scope = cache.resolveFeatureScope(linkType, kind)
            ?: return fetchRemoteFallback(kind, linkType)
        val prefetchScope = HistoryPrefetchScope.forLinkType(linkType)
        // A prefetch request with no prefetch scope fails here, before any fetch starts.
        if (forMessagePrefetch && prefetchScope == null) {
            return Result.failure(FeatureUnavailableException("Link not ready"))
        }
        // The epoch is captured before fetching so that isCurrent can reject a result if the space
        // changes while the request is in flight.
        val epochSnapshot = cache.getSpaceEpoch()
        var freshPage: List<ConversationVO>? = null
        val result = conversationCoordinator.fetch(
            key = scope,
            currentSource = { currentPageSource() },
            scheduleRevalidate = false,
            refreshKind = FeatureSource.COMMAND,
            fetchRemote = {
                runCatching {
                    val response = if (forMessagePrefetch) {
                        // If this check fails inside runCatching, the error becomes a failed
                        // Result rather than escaping the coordinator.
                        check(prefetchScope?.isDefaultScope() == true)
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
                            .getConversationList(ConversationListInput(linkType, "dm", 0, 20, usage = "im"))
                            .getOrThrow()
                    }
                    if (!response.success) error("conversation.list failed")
                    val raw = response.data?.result ?: error("empty conversation.list result")
                    val remoteItems: List<ConversationVO> = JSON.parseArray(
                        FeatureResultValidator.requireValidListResult(raw, "conversation.list"),
                        ConversationVO::class.java
                    ) ?: emptyList()
                    // Server items are applied only for VPS links.
                    if (linkType == RcLinkType.VPS) {
                        applyServerItems(scope, remoteItems)
                    }
                    val displayItems = filterConversations(ConversationConverter.convert(remoteItems))
                    // freshPage keeps only this response's filtered items, without the merge with
                    // existing. The prefetch path returns it and hands it to message prefetch.
                    freshPage = displayItems
                    val normalizedItems = normalizeConversations(
                        ConversationConverter.convert(
                            filterConversations(
                                if (remoteItems.isEmpty()) {
                                    emptyList()
                                } else {
                                    mergePageItems(displayItems, existing)
                                }
                            )
                        )
                    )
                    // The payload is the JSON of the normalized items, not of the raw response.
                    Result.success(ListFetchResult(normalizedItems, encodePayload(JSON.toJSONString(normalizedItems))))
                }.getOrElse { Result.failure(it) }
            },
            null,
            isCurrent = { isConversationCurrent(linkType, scope, epochSnapshot) },
            onIgnoredSnapshot = { items, source -> ignoreConversationSnapshot(items, source) }
        )
        val page = freshPage
        return if (forMessagePrefetch) {
            // Prefetch succeeds only for an authoritative fetch that produced a page in the
            // default scope. Otherwise the fetch error is returned, or a stale-result error if
            // there was none.
            if (result.authoritative && page != null && prefetchScope != null && prefetchScope.isDefaultScope()) {
                Result.success(page)
            } else {
                Result.failure(result.error ?: FeatureStaleResultException())
            }
        } else {
            // Message prefetch is submitted only for authoritative default-scope pages. The caller
            // gets the coordinator result either way.
            if (result.authoritative && page != null && prefetchScope != null && prefetchScope.isDefaultScope()) {
                HistoryMessagePrefetchCoordinator.submit(page, prefetchScope)
            }
            result.toResult()
        }
    }

    suspend fun refreshDeviceCatalog(trigger: String?): FeatureResult<RcPcDevice> {
        // Without a default scope, the result has no items and carries an unavailable error.
        val key = cache.resolveDefaultScope()
            ?: return FeatureResult(null, null, false, FeatureUnavailableException("Missing account for PC DEVICE"))
        return deviceCoordinator.fetch(
            key = key,
            currentSource = { isDeviceSourceReady() },
            scheduleRevalidate = false,
            refreshKind = FeatureSource.PAIRING_API,
            fetchRemote = {
                runCatching {
                    val items = linkCoordinator.getRemoteManager(RcLinkType.PC).queryPcDeviceList(trigger).getOrThrow()
                    Result.success(ListFetchResult(items, encodePayload(JSON.toJSONString(items))))
                }.getOrElse { Result.failure(it) }
            },
            null,
            isCurrent = { isCurrentKey(key) },
            onIgnoredSnapshot = ::ignoreSnapshot
        )
    }
}
