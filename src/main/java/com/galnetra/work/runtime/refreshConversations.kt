package com.galnetra.work.runtime

import android.util.Log
import com.galnetra.work.runtime.vo.ConversationVO
import com.alibaba.fastjson.JSON
import unnamed.AgentFilter
import unnamed.ConversationConverter

// ---------------------------------------------------------------------------
// Conversations
// ---------------------------------------------------------------------------

internal suspend fun AccioWorkRuntime.refreshConversations(force: Boolean) {
    // Exits unless this runtime owns the session; the check's result is otherwise unused.
    checkSessionOwner("refreshConversations") || return
    // The selected PC device's id wins; the manager's current utdid is only the fallback.
    val utdid = currentPcDevice.value?.deviceId?.toString() ?: pcManager.currentUtdid()
    if (utdid.isNullOrBlank()) return
    val sessionKey = getSessionKey(utdid) ?: return
    // Set before the network call; the early returns on a failed fetch or unresolved payload clear
    // it again.
    connectionState.value = connectionState.value.copy(isLoadingConversations = true)
    try {
        val response = pcManager.searchRemoteMessages(
            category = "dm",
            pageNumber = 0,
            pageSize = 20,
            channelSources = "im"
        ).getOrNull() ?: run {
            connectionState.value = connectionState.value.copy(isLoadingConversations = false)
            return
        }
        val json = resolveCacheKey(
            resultData = response.data?.result,
            tag = "refreshConversations"
        ) ?: run {
            connectionState.value = connectionState.value.copy(isLoadingConversations = false)
            return
        }
        // A malformed payload becomes an empty list, which is still merged or published and cached
        // below.
        val rawList = try {
            JSON.parseArray(json, ConversationVO::class.java) ?: emptyList()
        } catch (_: Throwable) {
            emptyList()
        }
        val unfilteredConversations = ConversationConverter.convert(rawList)
        val conversations = AgentFilter.filterBlockedConversations(
            conversations = unfilteredConversations,
            blockedIds = blockedIds.value
        )
        // The device or session key may have changed while suspended; publishing then would show
        // one device's list under another.
        if (utdid != pcManager.currentUtdid() || sessionKey != getSessionKey(utdid)) {
            Log.i("AccioWork-Runtime", "refreshConversations: ignore stale result for utdid=$utdid")
            return
        }
        // With force the fetched list is published as-is; otherwise it is merged first.
        val finalConversations = if (force) conversations else mergeConversations(conversations)
        conversations.value = finalConversations
        saveCache(utdid, JSON.toJSONString(finalConversations))
        connectionState.value = connectionState.value.copy(
            isLoadingConversations = false,
            hasInitialConversationsLoaded = true
        )
    } catch (_: Throwable) {
        connectionState.value = connectionState.value.copy(isLoadingConversations = false)
    }
}
