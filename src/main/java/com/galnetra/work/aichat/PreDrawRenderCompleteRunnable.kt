/*
 * Runnable that calls reportRenderCompleteOnPreDraw on the activity whenever it runs.
 */
package com.galnetra.work.aichat

import android.view.View

internal class PreDrawRenderCompleteRunnable(
    private val view: View,
    private val activity: AIChatActivity,
) : Runnable {
    override fun run() {
        activity.reportRenderCompleteOnPreDraw()
    }
}
