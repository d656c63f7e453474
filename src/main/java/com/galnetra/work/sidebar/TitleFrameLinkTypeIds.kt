package com.galnetra.work.sidebar

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

/** Exposes [peekCachedIds] as a function for the title frame's link type handling. */
internal fun SidebarViewModel.titleFrameLinkTypeIds(): (RcLinkType) -> Set<String> =
    { lt -> collectConversationIds(lt) }
