/*
 * Turns each binding state from source into a list of plugin ids by handing it to
 * emitResolvedAgentPluginIds. That function emits an empty list whenever the agent scope resolved
 * from gateway no longer matches expectedKey.
 */
package com.galnetra.work.session

import com.galnetra.work.sdk.aichat.remote.model.AgentPluginBindings
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import unnamed.FeatureCacheKey
import unnamed.ResourceState

internal class AgentPluginIdsFlow(
    private val source: Flow<ResourceState<AgentPluginBindings?>>,
    private val gateway: AccioWorkSessionGateway,
    private val linkType: RcLinkType,
    private val agentId: String,
    private val expectedKey: FeatureCacheKey,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        // Each upstream state yields exactly one emission, and the scope key is checked again for
        // every state rather than once when collection starts.
        source.collect { state ->
            collector.emitResolvedAgentPluginIds(
                gateway = gateway,
                linkType = linkType,
                agentId = agentId,
                expectedKey = expectedKey,
                state = state,
            )
        }
    }
}
