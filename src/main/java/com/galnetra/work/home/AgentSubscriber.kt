/*
 * Subscribes the home screen to the runtime's agent catalog for one link type. It reports an
 * attach event, then applies the current catalog value at once, using the same "uninstalled"
 * filter as the collector. After that it collects further updates until the coroutine ends.
 */
package com.galnetra.work.home

import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow
import unnamed.AgentCatalogState
import unnamed.WorkspaceRuntimeTracker

internal class AgentSubscriber(private val model: AccioWorkFragmentViewModel) {
    suspend operator fun invoke(type: RcLinkType) {
        val flow: StateFlow<AgentCatalogState> = AccioWorkRuntime.agentCatalogStateFor(type)
        val tracker = WorkspaceRuntimeTracker
        // One random id per call ties this subscription's attach and detach events together.
        val map = mapOf("owner" to "home", "subscriptionId" to UUID.randomUUID().toString())
        tracker.emitEvent("ui_subscription_change", map + ("action" to "attach"))
        // Collecting a StateFlow never completes normally, so detach is reported on every exit
        try {
            val value = flow.value
            val iterable: Iterable<AgentVO> = value.agentList
            val list = ArrayList<AgentVO>()
            for (agent in iterable) {
                if (agent.status != "uninstalled") {
                    list.add(agent)
                }
            }
            model._agents.value = list
            model._catalogState.value = value.copy(agents = list)
            // Unlike the collector, this initial pass can also set the flag back to false when
            // nothing remains after filtering.
            model._hasAgents.value = !list.isEmpty()
            val collector = AgentListCollector(model)
            flow.collect(collector)
        } catch (e: Throwable) {
            tracker.emitEvent("ui_subscription_change", map + ("action" to "detach"))
            throw e
        }
    }
}
