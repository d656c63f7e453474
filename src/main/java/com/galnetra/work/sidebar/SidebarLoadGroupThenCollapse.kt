package com.galnetra.work.sidebar

import com.galnetra.work.home.model.SidebarGroupBy
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

/** Loads more entries of a group, then clears its loading flag whether or not the load succeeded. */
internal suspend fun SidebarViewModel.loadGroupThenCollapse(mode: SidebarGroupBy, groupKey: String, lt: RcLinkType) {
    try {
        if (mode == SidebarGroupBy.AGENT) {
            loadMoreForAgent(groupKey, 0)
        } else {
            loadMoreForPath(groupKey)
        }
    } finally {
        // The flag is cleared only if the same link type is still selected; otherwise it is left
        // alone.
        if (linkFlow.value == lt) {
            loadingGroupsFlow.value = loadingGroupsFlow.value - groupKey
        }
    }
}
