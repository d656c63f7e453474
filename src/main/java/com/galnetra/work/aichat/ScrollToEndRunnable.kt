/*
 * Runs the activity's scrollToListEndPass with 0 and the pass number given at construction.
 */
package com.galnetra.work.aichat

import android.view.View

internal class ScrollToEndRunnable(
    private val view: View,
    private val activity: AIChatActivity,
    private val pass: Int,
) : Runnable {
    override fun run() {
        activity.scrollToListEndPass(0, pass)
    }
}
