/*
 * Schedules a block with an interval and returns a task handle.
 */
package com.galnetra.work.sdk.aichat.remote

interface VpsConnectionProbeScheduler {
    fun schedule(intervalMs: Long, block: () -> Unit): VpsConnectionProbeTask
}
