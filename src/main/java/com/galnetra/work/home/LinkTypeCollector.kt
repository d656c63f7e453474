/*
 * Updates the fragment on each link-type emission, using the switching-to-cloud flag and ignoring
 * the readiness state. The previous type lives in a Ref holder supplied by the caller, so it
 * persists across emissions. Panels are dismissed only when a non-null earlier type differs from
 * the new one.
 */
package com.galnetra.work.home

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import unnamed.LinkReadinessState

internal class LinkTypeCollector(
    private val lastType: Ref.ObjectRef<RcLinkType?>,
    private val fragment: AccioWorkFragment,
) : FlowCollector<Triple<RcLinkType, Boolean, LinkReadinessState>> {
    override suspend fun emit(value: Triple<RcLinkType, Boolean, LinkReadinessState>) {
        val (linkType, switchingToCloud, _) = value
        // Null before the first emission, so the first emitted type, for example PC, dismisses
        // nothing.
        val previous = lastType.element
        if (previous != null && previous != linkType) {
            // Dismiss environment-sensitive panels when the link type changes.
            fragment.dismissEnvironmentSensitivePanels()
        }
        lastType.element = linkType
        fragment.renderLinkType(linkType, switchingToCloud)
        if (linkType == RcLinkType.PC) fragment.showPcSpaceMismatchIfNeeded()
        fragment.renderOnboardingForCurrentAgent()
        fragment.lastHeaderButtonState?.let(fragment::renderHeaderButton)
    }
}
