/*
 * Supplies a monotonic millisecond clock as a no-argument function returning Long.
 */
package com.galnetra.work.sdk.aichat.remote

import android.os.SystemClock

/** pullGapViaWebSocket 等待计时所用的时钟，取 SystemClock.elapsedRealtime。 */
private object GapWaitTimer : () -> Long {
    override fun invoke(): Long {
        return SystemClock.elapsedRealtime()
    }
}
