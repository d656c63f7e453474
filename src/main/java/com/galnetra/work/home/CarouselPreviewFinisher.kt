/*
 * Finishes a carousel content preview as a deferred step. It acts only when the generation and
 * view captured at posting still match the fragment and the carousel is not scrolling; otherwise
 * the run is dropped.
 */
package com.galnetra.work.home

import android.view.View

class CarouselPreviewFinisher(
    private val view: View,
    private val generation: Int,
    private val fragment: AccioWorkFragment,
    private val expectedView: View,
) : Runnable {
    override fun run() {
        if (generation != fragment.carouselPreviewGeneration || fragment.view !== expectedView) return
        if (fragment.agentCarousel.isScrolling) return
        val shouldRenderAgent = fragment.deferredCarouselRender
        // This flag stays raised across the finish, the agent render and the onboarding update,
        // and it is cleared before the option entry renders.
        fragment.finishingCarouselPreview = true
        fragment.finishCarouselContentPreview()
        if (shouldRenderAgent) {
            fragment.renderAgent()
        }
        fragment.updateOnboardingVisibility()
        fragment.finishingCarouselPreview = false
        if (shouldRenderAgent) {
            fragment.renderConversationOptionEntry(
                fragment.exhibitionCoordinator.cachedCatalog,
                fragment.selectedConversationOption,
            )
        }
    }
}
