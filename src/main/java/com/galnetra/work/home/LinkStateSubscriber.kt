/*
 * Collects readiness states for one link type, giving the collector a fresh false flag so the
 * first READY state after subscribing counts as a transition.
 */
package com.galnetra.work.home

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import kotlin.jvm.internal.Ref

internal class LinkStateSubscriber(private val model: AccioWorkFragmentViewModel) {
    suspend operator fun invoke(type: RcLinkType) {
        val ref = Ref.BooleanRef()
        val flow = model.sessionGateway.observeLinkState(type)
        val collector = LinkStateCollector(model, ref)
        flow.collect(collector)
    }
}
