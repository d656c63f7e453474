/*
 * Publishes every emitted skill list straight into the view model's skills value, replacing the
 * previous list.
 */
package com.galnetra.work.aichat

import kotlinx.coroutines.flow.FlowCollector
import unnamed.Skill

class SkillsCollector(
        private val viewModel: AIChatViewModel
) : FlowCollector<List<Skill>> {
    override suspend fun emit(value: List<Skill>) {
        viewModel.skills.value = value
    }
}
