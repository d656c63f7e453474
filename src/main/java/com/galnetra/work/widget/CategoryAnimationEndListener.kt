/*
 * Finishes a category animation on the bar by clearing its animator, then settling layout for this
 * generation.
 */
package com.galnetra.work.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class CategoryAnimationEndListener(
    private val generation: Int,
    private val bar: ComposeBar
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // A newer transition has begun, so its animator is left alone.
        if (generation != bar.categoryTransitionGeneration) {
            return
        }
        bar.categoryAnimator = null
        bar.settleCategoryLayout(generation)
    }
}
