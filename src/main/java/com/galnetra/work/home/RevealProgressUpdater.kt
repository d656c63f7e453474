/*
 * Copies each animator frame's value onto the row's reveal progress; the cast needs a float
 * animator, such as the reveal sweep.
 */
package com.galnetra.work.home

import android.animation.ValueAnimator

internal class RevealProgressUpdater(
    private val row: RecommendedQueryRow,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        row.revealProgress = animator.animatedValue as Float
    }
}
