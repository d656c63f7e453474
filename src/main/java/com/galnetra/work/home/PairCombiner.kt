/*
 * Packs a link type and an agent id into a Pair, in that order.
 */
package com.galnetra.work.home

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

internal class PairCombiner {
    suspend operator fun invoke(type: RcLinkType, agentId: String): Pair<RcLinkType, String> {
        return type to agentId
    }
}
