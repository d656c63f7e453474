/*
 * Starts the staggered fade-out half of a recommended query row's swap after the row's next
 * layout, then hands off to the reveal runnable.
 */
package com.galnetra.work.home

import android.view.View
import android.widget.TextView
import unnamed.Sample

internal class RecommendedQueryLayoutListener(
    private val generation: Int,
    private val fragment: AccioWorkFragment,
    private val row: RecommendedQueryRow,
    private val index: Int,
    private val textView: TextView,
    private val sample: Sample,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // Removed first so the listener fires at most once, even when the generation check returns
        // early.
        view.removeOnLayoutChangeListener(this)
        // A generation mismatch makes this a no-op, leaving the row to the newer run.
        if (generation != fragment.recommendedQueryAnimationGeneration) {
            return
        }
        // Fades out over 65 ms, delayed 55 ms per index; e.g. index 2 starts at 110 ms.
        row.animate()
            .alpha(0f)
            .setDuration(65L)
            .setStartDelay(index * 55L)
            .withEndAction(
                RecommendedQueryRevealRunnable(
                    generation,
                    fragment,
                    textView,
                    sample,
                    row,
                ),
            )
            .start()
    }
}
