/*
 * Turns per-activity start and stop callbacks into process-level foreground and background events
 * by tracking the set of started activities and a visibility flag. The first time the process
 * becomes visible it reports a cold start. Later returns are warm and are also reported to
 * analytics. Background fires once, when the last started activity stops outside a configuration
 * change.
 */
package com.galnetra.work.runtime

import android.app.Activity
import android.app.Application
import android.os.Bundle

class AccioWorkAppLifecycleTracker(
    private val onForeground: (isColdStart: Boolean) -> Unit,
    private val onBackground: () -> Unit,
    private val analytics: AccioWorkAppStateAnalytics = AccioWorkAppStateAnalytics(),
) : Application.ActivityLifecycleCallbacks {

    private val startedActivities = mutableSetOf<Activity>()
    private var isProcessVisible = false
    private var hasSeenInitialForeground = false

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) {
        // add is true only for an activity that is not already tracked. The visibility check stops
        // a second activity that starts while the process is visible from firing onForeground
        // again.
        val wasHidden = startedActivities.add(activity) && !isProcessVisible

        if (wasHidden) {
            isProcessVisible = true
            // Only the first foreground since this tracker was created is cold; warm returns also
            // report analytics.onWarmReturn.
            val isColdStart = !hasSeenInitialForeground
            hasSeenInitialForeground = true
            onForeground(isColdStart)
            if (!isColdStart) {
                analytics.onWarmReturn()
            }
        }
    }

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) {
        val removed = startedActivities.remove(activity)

        // Ignore stops of untracked activities, stops while other activities are still started,
        // and stops after the process is already marked hidden.
        if (!removed || startedActivities.isNotEmpty() || !isProcessVisible) {
            return
        }

        // A configuration change restarts the activity; the process stays visible.
        if (activity.isChangingConfigurations) {
            // Visibility stays true with an empty set, so the recreated activity's
            // onActivityStarted finds isProcessVisible set and fires no new foreground event.
            return
        }

        isProcessVisible = false
        onBackground()
        analytics.onBackground()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit

    private companion object {
        const val TAG = "AccioWork-Lifecycle"
    }
}
