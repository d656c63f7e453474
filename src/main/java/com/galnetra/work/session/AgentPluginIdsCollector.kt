package com.galnetra.work.session

import com.galnetra.work.sdk.aichat.remote.model.AgentPluginBindings
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import kotlinx.coroutines.flow.FlowCollector
import unnamed.FeatureCacheKey
import unnamed.ResourceState

internal suspend fun FlowCollector<List<String>>.emitResolvedAgentPluginIds(
    gateway: AccioWorkSessionGateway,
    linkType: RcLinkType,
    agentId: String,
    expectedKey: FeatureCacheKey,
    state: ResourceState<AgentPluginBindings?>,
) {
    // Looked up again for every state rather than once, so a key change while collecting switches
    // the output to an empty list.
    val currentKey = gateway.sessionStore.resolveAgentScope(linkType, agentId, true)
    // Bindings are only used while the current key still matches the one the flow was built for.
    val ids = if (currentKey?.cacheKey == expectedKey.cacheKey) {
        state.value?.pluginIds.orEmpty()
    } else {
        emptyList()
    }
    emit(ids)
}
