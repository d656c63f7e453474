/*
 * For a link type and agent id pair, clears the skills when the id is blank; otherwise it combines
 * three gateway flows through SkillCombiner and writes each merged list via ItemListCollector.
 */
package com.galnetra.work.home

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import kotlinx.coroutines.flow.combine
import unnamed.WorkStringUtils

internal class SkillListUpdater(private val model: AccioWorkFragmentViewModel) {
    suspend operator fun invoke(pair: Pair<RcLinkType, String>) {
        val type = pair.first
        val agentId = pair.second
        // Without a selected agent the skill list is simply cleared
        if (WorkStringUtils.isBlank(agentId)) {
            model._skills.value = emptyList()
            return
        }
        // combine waits until all three flows have emitted once, then recomputes on any later
        // emission.
        val flow = combine(
            model.sessionGateway.observeStatusMap(type),
            model.sessionGateway.getRuntimeState(type),
            model.sessionGateway.observeAgentPluginBindings(type, agentId),
            SkillCombiner(agentId)::invoke
        )
        val collector = ItemListCollector(model)
        flow.collect(collector)
    }
}
