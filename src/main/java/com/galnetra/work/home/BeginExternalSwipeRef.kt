/*
 * Returns the carousel's beginExternalSwipe result unchanged through an internal extension.
 */
package com.galnetra.work.home

import com.galnetra.work.home.widget.WorkAgentCarouselView

internal fun WorkAgentCarouselView.beginExternalSwipeRef(): Boolean {
    return beginExternalSwipe()
}
