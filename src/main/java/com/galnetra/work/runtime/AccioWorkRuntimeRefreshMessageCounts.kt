package com.galnetra.work.runtime

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.session.AccioWorkServices
import com.galnetra.work.sidebar.SidebarConversationRepo
import kotlinx.coroutines.flow.MutableStateFlow
import unnamed.AiChatLinkResolver

/**
 * Cached counts are published first, then network counts. Both are dropped if the space epoch or
 * scope cache key changed meanwhile.
 */
private suspend fun refreshMessageCounts(group: String?, target: MutableStateFlow<Map<String, Int>>) {
    if (!checkSessionOwner(AccioWorkRuntime.instance, "refreshMessageCounts")) return
    val services = AccioWorkServices
    val resolver = services.featureScopeResolver
    val linkType = RcLinkType.PC
    // A missing scope or cache key leaves target unchanged.
    val scope = resolver.resolveGroupScope(linkType, group, requireScopeId = true) ?: return
    val cacheKey = scope.cacheKey ?: return
    val epoch = resolver.spaceEpoch
    services.featureCoordinator.loadCachedGroupCounts(linkType, group)?.let { counts ->
        publishMessageCounts(target, group, resolver, epoch, linkType, cacheKey, counts)
    }
    // Skips the network fetch if the scope changed during the cache load or the PC link is not
    // connected.
    if (!isMessageCountCurrent(resolver, epoch, linkType, group, cacheKey) ||
        !AccioWorkRuntime.instance.isLinkConnected(linkType)
    ) return
    SidebarConversationRepo().fetchGroupCounts(linkType, group).onSuccess { counts ->
        publishMessageCounts(target, group, resolver, epoch, linkType, cacheKey, counts)
    }
}

private fun isMessageCountCurrent(
    resolver: AiChatLinkResolver,
    epoch: Long,
    linkType: RcLinkType,
    group: String?,
    cacheKey: String?,
): Boolean {
    // Current only while the epoch is unchanged and the scope still resolves to the same cache
    // key.
    return resolver.spaceEpoch == epoch &&
        resolver.resolveGroupScope(linkType, group, requireScopeId = true)?.cacheKey == cacheKey
}

private fun publishMessageCounts(
    target: MutableStateFlow<Map<String, Int>>,
    group: String?,
    resolver: AiChatLinkResolver,
    epoch: Long,
    linkType: RcLinkType,
    cacheKey: String?,
    counts: Map<String, Int>,
) {
    if (!isMessageCountCurrent(resolver, epoch, linkType, group, cacheKey)) return
    // Excluded keys are filtered only for the ungrouped (null) view.
    val filtered = if (group == null) {
        counts.filterKeys { it !in excludedKeys.value }
    } else {
        counts
    }
    target.value = filtered
}
