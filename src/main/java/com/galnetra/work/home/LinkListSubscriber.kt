/*
 * Feeds the session gateway's model list for one link type into a LinkListCollector, suspending
 * until that flow completes.
 */
package com.galnetra.work.home

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

internal class LinkListSubscriber(private val model: AccioWorkFragmentViewModel) {
    suspend operator fun invoke(type: RcLinkType) {
        val flow = model.sessionGateway.observeModels(type)
        val collector = LinkListCollector(model, type)
        flow.collect(collector)
    }
}
