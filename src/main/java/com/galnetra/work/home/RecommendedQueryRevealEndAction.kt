/*
 * Ends a row's reveal by clearing its progress and making it clickable, unless the animation
 * generation has changed since the reveal started.
 */
package com.galnetra.work.home

internal class RecommendedQueryRevealEndAction(
    private val generation: Int,
    private val fragment: AccioWorkFragment,
    private val row: RecommendedQueryRow,
) : Runnable {
    override fun run() {
        if (generation != fragment.recommendedQueryAnimationGeneration) {
            return
        }
        row.revealProgress = null
        row.isClickable = true
    }
}
