/*
 * When run, posts a check to the view; once the item animator has no animations left, the activity
 * releases it.
 */
package com.galnetra.work.aichat

import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

internal class PostAnimatorRunnable(
    private val view: View,
    private val animator: DefaultItemAnimator,
    private val activity: AIChatActivity,
) : Runnable {
    override fun run() {
        view.post {
            // Calls the listener at once if the animator is idle, otherwise when the current
            // animations end.
            animator.isRunning(object : RecyclerView.ItemAnimator.ItemAnimatorFinishedListener {
                override fun onAnimationsFinished() {
                    activity.releaseThoughtProcessAnimatorWhenIdle(animator)
                }
            })
        }
    }
}
