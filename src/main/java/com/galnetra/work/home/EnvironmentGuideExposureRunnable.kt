/*
 * Starts the environment guide's exposure window once the guide is really showing. If the fragment
 * now holds another guide, it does nothing. If the guide cannot be shown, it pauses instead.
 * Otherwise it starts the exposure clock, marks the compose bar and sends one exposure event,
 * guarded by a fragment flag. It then schedules auto-dismiss for the remaining exposure time.
 */
package com.galnetra.work.home

import android.os.SystemClock
import android.view.View
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import unnamed.UtTrackManager

internal class EnvironmentGuideExposureRunnable(
    private val view: View,
    private val fragment: AccioWorkFragment,
    private val guide: WorkEnvironmentGuideView,
) : Runnable {
    override fun run() {
        if (fragment.environmentGuide !== guide) return
        if (!fragment.canShowEnvironmentGuide() || !guide.isShown) {
            fragment.pauseEnvironmentGuide()
            return
        }
        // The same uptime clock feeds remainingMs below, so the auto-dismiss delay is measured on
        // one time base.
        fragment.environmentGuideExposure.start(SystemClock.uptimeMillis())
        fragment.composeBar.setEnvironmentGuideVisible(true)
        if (!fragment.environmentGuideExposureTracked) {
            fragment.environmentGuideExposureTracked = true
            UtTrackManager.instance.trackExposure(
                ":::accio_input.environment_guide_exp",
                mapOf(
                    "pageId" to "accio_work_home",
                    "rcLinkType" to fragment.viewModel.linkType.value.name,
                ),
            )
        }
        guide.postDelayed(
            fragment.environmentGuideAutoDismiss,
            fragment.environmentGuideExposure.remainingMs(SystemClock.uptimeMillis()),
        )
    }
}
