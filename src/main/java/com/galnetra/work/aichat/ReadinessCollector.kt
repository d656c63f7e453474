/*
 * Collects link readiness states. When the phase is READY, it refreshes the view model's state and
 * then initializes plugin state.
 */
package com.galnetra.work.aichat

import com.galnetra.work.link.LinkReadinessPhase
import kotlinx.coroutines.flow.FlowCollector
import unnamed.LinkReadinessState

class ReadinessCollector(private val viewModel: AIChatViewModel) :
    FlowCollector<LinkReadinessState> {
    override suspend fun emit(value: LinkReadinessState) {
        if (value.phase == LinkReadinessPhase.READY) {
            viewModel.refreshStateStatic()
            viewModel.initPluginState()
        }
    }
}
