/*
 * Packages a call to the activity's releaseThoughtProcessAnimatorWhenIdle, for one RecyclerView
 * item animator, as a Runnable to run later.
 */
package com.galnetra.work.aichat

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class AnimatorReleaseRunnable(
    private val view: View,
    private val activity: AIChatActivity,
    private val animator: RecyclerView.ItemAnimator,
) : Runnable {
    override fun run() {
        activity.releaseThoughtProcessAnimatorWhenIdle(animator)
    }
}
