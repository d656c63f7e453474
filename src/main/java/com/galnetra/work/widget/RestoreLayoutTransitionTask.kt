/*
 * Puts the card's height layout transition back, unless a newer category transition started or a
 * category animator is still running.
 */
package com.galnetra.work.widget

import android.view.View

class RestoreLayoutTransitionTask(
    private val view: View,
    private val generation: Int,
    private val bar: ComposeBar
) : Runnable {
    override fun run() {
        if (generation != bar.categoryTransitionGeneration || bar.categoryAnimator != null) {
            return
        }
        bar.card.layoutTransition = bar.composeHeightTransition
    }
}
