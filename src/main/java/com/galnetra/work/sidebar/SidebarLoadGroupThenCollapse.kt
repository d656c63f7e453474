package com.galnetra.work.sidebar

import com.galnetra.work.home.model.SidebarGroupBy
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

/** Loads more entries of a group, then clears its loading flag whether or not the load succeeded. */
internal suspend fun SidebarViewModel.loadGroupThenCollapse(mode: SidebarGroupBy, groupKey: String, lt: RcLinkType) {
    try {
        if (mode == SidebarGroupBy.AGENT) {
            loadMoreAgentPage(groupKey, 0)
        } else {
            loadMorePathGroup(groupKey)
        }
    } finally {
        // The flag is cleared only if the same link type is still selected; otherwise it is left
        // alone.
        if (linkTypeFlow.value == lt) {
            loadingGroups.value = loadingGroups.value - groupKey
        }
    }
}
