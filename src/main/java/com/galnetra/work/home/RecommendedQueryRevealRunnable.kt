/*
 * Runs once a row has faded out: it swaps in the sample's text and plays the reveal. The reveal
 * pairs a progress sweep from 0 to 1 with a fade, slide and turn back to rest, both taking 420 ms
 * on the same curve. The end action then clears the progress and re-enables clicks.
 */
package com.galnetra.work.home

import android.animation.ValueAnimator
import android.view.animation.PathInterpolator
import android.widget.TextView
import unnamed.Sample

internal class RecommendedQueryRevealRunnable(
    private val generation: Int,
    private val fragment: AccioWorkFragment,
    private val textView: TextView,
    private val sample: Sample,
    private val row: RecommendedQueryRow,
) : Runnable {
    override fun run() {
        if (generation != fragment.recommendedQueryAnimationGeneration) {
            return
        }
        textView.text = sample.resolveDisplayText()
        // Starting pose: hidden, shifted 10 dp right and turned -6 degrees around Y; the animator
        // below brings all three to rest.
        row.alpha = 0f
        row.translationX = fragment.dp(10).toFloat()
        row.rotationY = -6f
        row.revealProgress = 0f
        val sweep =
            ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 420L
                interpolator =
                    PathInterpolator(
                        0.22f,
                        0.68f,
                        0.22f,
                        1.0f,
                    )
                addUpdateListener(
                    RevealProgressUpdater(row),
                )
            }
        // Kept in the fragment's sweep list so it stays reachable after start.
        fragment.recommendedQuerySweeps.add(sweep)
        sweep.start()
        // Duration and curve match the sweep so progress and pose finish together; the zero delay
        // overrides the per-index delay set for the fade-out on this same view animator.
        row.animate()
            .alpha(1f)
            .translationX(0f)
            .rotationY(0f)
            .setDuration(420L)
            .setStartDelay(0L)
            .setInterpolator(
                PathInterpolator(
                    0.22f,
                    0.68f,
                    0.22f,
                    1.0f,
                ),
            )
            .withEndAction(
                RecommendedQueryRevealEndAction(
                    generation,
                    fragment,
                    row,
                ),
            )
            .start()
    }
}
