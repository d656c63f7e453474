/*
 * Feeds the session gateway's runtime state for one link type into a RuntimeStateCollector,
 * suspending until that flow completes.
 */
package com.galnetra.work.home

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

internal class RuntimeStateSubscriber(private val model: AccioWorkFragmentViewModel) {
    suspend operator fun invoke(type: RcLinkType) {
        val flow = model.sessionGateway.getRuntimeState(type)
        val collector = RuntimeStateCollector(model)
        flow.collect(collector)
    }
}
