package com.galnetra.work.aichat

import unnamed.AppSpaceManager

/**
 * Agent details handed to the share coordinator.
 */
internal fun AIChatViewModel.shareAgentInfo(): Triple<String, String, String> =
    resolveAgentIdentity().let { (id, name, _) ->
        Triple(id.orEmpty(), name.orEmpty(), AppSpaceManager.state.value.space.teamId.orEmpty())
    }
