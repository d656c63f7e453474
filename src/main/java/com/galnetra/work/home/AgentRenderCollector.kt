/*
 * Calls renderAgent on the fragment for every emitted string and never reads the string itself.
 */
package com.galnetra.work.home

import kotlinx.coroutines.flow.FlowCollector

internal class AgentRenderCollector(
    private val fragment: AccioWorkFragment,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        fragment.renderAgent()
    }
}
