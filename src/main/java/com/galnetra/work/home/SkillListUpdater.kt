package com.galnetra.work.home

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import kotlinx.coroutines.flow.combine
import unnamed.CollectionUtils2
import unnamed.StringUtils4

internal class SkillListUpdater(private val model: AccioWorkFragmentViewModel) {
    suspend operator fun invoke(pair: Pair<RcLinkType, String>) {
        val type = pair.first
        val agentId = pair.second
        // Without a selected agent the skill list is simply cleared
        if (StringUtils4.isBlank(agentId)) {
            AccioWorkFragmentViewModel.peekSkills(model).value = CollectionUtils2.emptyList()
            return
        }
        // Recomputes skills whenever any of the three flows emits, once each has emitted at least
        // once.
        val flow = combine(
            AccioWorkFragmentViewModel.peekSessionGateway(model).observeGroupStates(type),
            AccioWorkFragmentViewModel.peekSessionGateway(model).observeDetailState(type),
            AccioWorkFragmentViewModel.peekSessionGateway(model).observeAgentKeys(type, agentId),
            SkillCombiner(agentId)::invoke
        )
        val collector = ItemListCollector(model)
        // Suspends here until cancelled or the combined flow ends.
        flow.collect(collector)
    }
}
