package com.galnetra.work.runtime

import com.galnetra.work.runtime.vo.ConversationVO
import com.alibaba.fastjson.JSON
import unnamed.AgentFilter
import unnamed.ConversationConverter

/**
 * Loads conversation pages sorted by updatedAt, newest first, until a page reaches the
 * cutoff or no more pages are available.
 */
internal suspend fun AccioWorkRuntime.refreshConversationsFullPage() {
    checkSessionOwner("refreshConversationsFullPage") || return
    val utdid = currentPcDevice.value?.deviceId?.toString() ?: pcManager.currentUtdid()
    if (utdid.isNullOrBlank()) return
    val sessionKey = getSessionKey(utdid) ?: return

    try {
        val pageSize = 20
        // Stops at 200 conversations even if the server reports more.
        val maxPages = 10 // at most 200 conversations
        val accumulated = mutableListOf<ConversationVO>()
        var totalCount: Int? = null
        var pagesLoaded = 0
        var reachedCutoff = false

        for (page in 0 until maxPages) {
            val response = pcManager.searchRemoteMessages(
                category = "dm",
                pageNumber = page,
                pageSize = pageSize,
                channelSources = "im",
                sortField = "updatedAt",
                sortOrder = "desc"
            ).getOrNull() ?: break
            // Any failed page stops paging but keeps the pages already gathered.
            val (json, count) = resolveCacheEntry(
                resultData = response.data?.result,
                tag = "refreshConversationsFullPage"
            ) ?: break
            // Keeps the last count any page reported.
            if (count != null) totalCount = count
            val rawList = try {
                JSON.parseArray(json, ConversationVO::class.java) ?: emptyList()
            } catch (_: Throwable) {
                emptyList()
            }
            val filtered = AgentFilter.filterBlockedConversations(
                conversations = ConversationConverter.convert(rawList),
                blockedIds = blockedIds.value
            )
            pagesLoaded++
            accumulated.addAll(filtered)

            // Sticky once set: pages are sorted newest first, so later pages hold only older
            // entries.
            if (!reachedCutoff) {
                reachedCutoff = filtered.any { isBeforeCutoff(it.updatedAt) }
            }

            // Example: total 45, page size 20: after 2 pages 40 < 45 continues, after 3 pages 60
            // stops. Without a total, the unfiltered page size is used, so dropped blocked entries
            // don't end paging early.
            val hasMore = if (totalCount != null) {
                pagesLoaded * pageSize < totalCount
            } else {
                rawList.size >= pageSize
            }
            if (reachedCutoff || !hasMore) break
        }

        // Nothing fetched: the current list and cache stay untouched.
        if (pagesLoaded == 0) return

        // Deduplicate across pages, newest first
        val all = accumulated
            .distinctBy {
                it.id
            }
            .sortedByDescending { it.updatedAt }

        // Results for a switched device or session are dropped.
        if (utdid == pcManager.currentUtdid() && sessionKey == getSessionKey(utdid)) {
            conversations.value = all
            saveCache(utdid, JSON.toJSONString(all))
        }
    } catch (_: Throwable) {
    }
}
