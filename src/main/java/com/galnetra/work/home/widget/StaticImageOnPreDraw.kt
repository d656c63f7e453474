/*
 * Waits until a poster image has a drawable, then unregisters itself and asks the card to show its
 * still image if the card is waiting for one.
 */
package com.galnetra.work.home.widget

import android.view.ViewTreeObserver
import com.galnetra.android.image.RoundImageView

internal class StaticImageOnPreDraw(
    private val view: RoundImageView,
    private val card: WorkAgentCard
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (view.drawable != null) {
            view.viewTreeObserver.removeOnPreDrawListener(this)
            if (card.wantsStaticImage) card.showStaticImageIfReady()
        }
        return true
    }
}
