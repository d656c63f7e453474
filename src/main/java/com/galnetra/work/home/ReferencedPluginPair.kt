/*
 * Pairs a link type with an agent id as a Kotlin Pair.
 */
package com.galnetra.work.home

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

internal class ReferencedPluginPair {
    operator fun invoke(
        linkType: RcLinkType,
        agentId: String,
    ) = linkType to agentId
}
