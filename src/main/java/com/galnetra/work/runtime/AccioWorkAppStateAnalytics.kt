package com.galnetra.work.runtime

import android.os.SystemClock
import android.util.Log

/** Notes the work app's visibility switches: [onBackground] when it goes to the background, [onWarmReturn] when it comes back (a warm return). */
class AccioWorkAppStateAnalytics {
    private var backgroundAt = 0L

    fun onBackground() {
        backgroundAt = SystemClock.elapsedRealtime()
        Log.i(TAG, "app to background")
    }

    fun onWarmReturn() {
        val away = if (backgroundAt == 0L) -1L else SystemClock.elapsedRealtime() - backgroundAt
        Log.i(TAG, "app back to foreground after ${away}ms")
    }

    private companion object {
        const val TAG = "AccioWork-AppState"
    }
}
