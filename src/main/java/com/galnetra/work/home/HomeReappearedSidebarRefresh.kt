/*
 * Refreshes conversation data for one link type: the coordinator reloads conversations starting
 * from its cached list, then PC links refresh runtime conversation counts while other links fetch
 * initial sidebar conversations.
 */
package com.galnetra.work.home

import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.session.AccioWorkServices
import com.galnetra.work.sidebar.SidebarConversationRepo

internal class HomeReappearedSidebarRefresh(
    private val linkType: RcLinkType,
) {
    suspend fun run() {
        // orEmpty turns a missing cache into an empty list, so the refresh always gets a non-null
        // starting point.
        val cached = AccioWorkServices.featureCoordinator.getCachedConversations(linkType = linkType).orEmpty()
        AccioWorkServices.featureCoordinator.refreshConversations(
            linkType = linkType,
            existing = cached,
            forMessagePrefetch = false,
        )
        if (linkType == RcLinkType.PC) {
            AccioWorkRuntime.refreshConversationCounts()
        } else {
            SidebarConversationRepo().fetchInitialConversations(linkType = linkType)
        }
    }
}
