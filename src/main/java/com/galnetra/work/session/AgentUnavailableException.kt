package com.galnetra.work.session

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

/**
 * Thrown when no agent is available for the [linkType].
 */
class AgentUnavailableException(val linkType: RcLinkType) : IllegalStateException(
    "No agent is available for ${linkType.name.lowercase()}",
)
