/*
 * For each readiness state, a READY phase first resets pending attribution on the view model.
 * Then, for every phase, the fragment applies the pending attributed home selection and after that
 * the attribution agent decision.
 */
package com.galnetra.work.home

import com.galnetra.work.link.LinkReadinessPhase
import kotlinx.coroutines.flow.FlowCollector
import unnamed.LinkReadinessState

internal class LinkReadinessCollector(
    private val fragment: AccioWorkFragment
) : FlowCollector<LinkReadinessState> {

    override suspend fun emit(value: LinkReadinessState) {
        if (value.phase == LinkReadinessPhase.READY) {
            fragment.viewModel.resetPendingAttribution()
        }
        fragment.applyPendingAttributedHomeSelectionIfReady()
        fragment.applyAttributionAgentDecisionIfReady()
    }
}
