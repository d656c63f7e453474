package com.galnetra.work.aichat

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

/** Refresh the session for chat entry with the resolved agent id. */
    suspend fun AIChatViewModel.refreshSessionEntry(
        linkType: RcLinkType,
        agentId: String,
    ) {
        // Delegates to sessionGateway, with no checks or state changes here.
        sessionGateway.refreshForChatEntry(linkType, agentId)
    }
