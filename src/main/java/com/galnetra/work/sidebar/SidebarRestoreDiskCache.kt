package com.galnetra.work.sidebar

import android.alibaba.member.base.MemberInterface
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

/**
 * Paints conversations from the repository's cached copy, only while the account, link context,
 * revision and link type still match and no conversations are shown yet.
 */
internal suspend fun SidebarViewModel.restoreDiskCache(
    accountId: String,
    lt: RcLinkType,
    context: Pair<String, Long>,
    gen: Long,
) {
    // A failed cache read is treated the same as having no cache.
    val disk = runCatching { repo.loadConversationsFromCache(lt) }.getOrNull() ?: return
    if (MemberInterface.getInstance().getAliId() != accountId) return
    if (resolveContext(lt) != context) return
    if (generation != gen) return
    if (linkFlow.value != lt) return
    // The disk copy never replaces conversations that are already shown.
    if (conversationsFlow.value.isNotEmpty()) return
    setConversations(disk)
}
