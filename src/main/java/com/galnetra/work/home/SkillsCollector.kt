/*
 * Handles each emitted skills list by first resolving any pending onboarding skill. Only if the
 * skill panel exists and its popup is showing is it redrawn, using the new list, the latest query
 * and the current link type.
 */
package com.galnetra.work.home

import kotlinx.coroutines.flow.FlowCollector
import unnamed.Skill

internal class SkillsCollector(
    private val fragment: AccioWorkFragment,
) : FlowCollector<List<Skill>> {
    override suspend fun emit(value: List<Skill>) {
        val skills = value
        fragment.resolvePendingOnboardingSkill(skills, false)
        // The panel controller is lateinit and may not have been created yet.
        val skillPanelController = try {
            fragment.skillPanelController
        } catch (notCreated: UninitializedPropertyAccessException) {
            return
        }
        if (!skillPanelController.isPopupShowing()) return
        skillPanelController.showSkills(
            fragment.composeBar,
            skills,
            fragment.latestSkillQuery,
            fragment.viewModel.linkType.value,
        )
    }
}
