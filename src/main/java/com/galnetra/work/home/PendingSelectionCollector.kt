/*
 * Treats each emitted selection and agent pair only as a trigger: the pair's values are not read
 * here, and the fragment applies any pending attributed home selection.
 */
package com.galnetra.work.home

import com.galnetra.work.runtime.vo.AgentVO
import kotlinx.coroutines.flow.FlowCollector

internal class PendingSelectionCollector(
    private val fragment: AccioWorkFragment
) : FlowCollector<Pair<AgentHomeSelector.AttributedHomeSelection, AgentVO?>> {

    override suspend fun emit(value: Pair<AgentHomeSelector.AttributedHomeSelection, AgentVO?>) {
        fragment.applyPendingAttributedHomeSelectionIfReady()
    }
}
