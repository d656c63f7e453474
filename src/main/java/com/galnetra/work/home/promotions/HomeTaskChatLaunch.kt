/*
 * Waits up to 10 seconds for an AIChatActivity whose intent data carries a chatLaunchId query
 * parameter equal to launchId to resume, and reports through onResult whether it did. Construction
 * registers the lifecycle callbacks and starts the timeout. A matching resume, the timeout or
 * fail() all end in finish, which reports once and unregisters.
 */
package com.galnetra.work.home.promotions

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galnetra.work.aichat.AIChatActivity

class HomeTaskChatLaunch(
    private val application: Application,
    private val launchId: String,
    private val onResult: (Boolean) -> Unit,
) : Application.ActivityLifecycleCallbacks {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Makes finish run once, so a late resume after the timeout, or a second fail(), is ignored.
     */
    private var finished = false

    private val timeout = Runnable { finish(false) }

    init {
        application.registerActivityLifecycleCallbacks(this)
        handler.postDelayed(timeout, 10_000L)
    }

    fun fail() = finish(false)

    override fun onActivityResumed(activity: Activity) {
        // Other activities, and chat screens with a different or missing launch id, leave the wait
        // running.
        if (
            activity is AIChatActivity &&
            activity.intent?.data?.getQueryParameter("chatLaunchId") == launchId
        ) {
            finish(true)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    private fun finish(success: Boolean) {
        if (finished) return
        finished = true
        handler.removeCallbacks(timeout)
        application.unregisterActivityLifecycleCallbacks(this)
        onResult(success)
    }
}
