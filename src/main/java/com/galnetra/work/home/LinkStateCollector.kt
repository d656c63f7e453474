/*
 * Mirrors each link readiness state into the view model and starts the plugin draft for the
 * selected agent when the link becomes ready.
 */
package com.galnetra.work.home

import com.galnetra.work.link.LinkReadinessPhase
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import unnamed.LinkReadinessState
import unnamed.WorkStringUtils

internal class LinkStateCollector(
    private val model: AccioWorkFragmentViewModel,
    private val linkReadyFlag: Ref.BooleanRef,
) : FlowCollector<LinkReadinessState> {
    override suspend fun emit(value: LinkReadinessState) {
        onLinkStateChanged(value)
    }

    suspend fun onLinkStateChanged(state: LinkReadinessState) {
        model._readiness.value = state
        val isReady = state.phase == LinkReadinessPhase.READY
        // Acts only on the transition into READY, and only when an agent is selected
        if (isReady && !linkReadyFlag.element && !WorkStringUtils.isBlank(model._selectedAgentId.value)) {
            model.initializePluginDraft(model._selectedAgentId.value)
        }
        linkReadyFlag.element = isReady
    }
}
