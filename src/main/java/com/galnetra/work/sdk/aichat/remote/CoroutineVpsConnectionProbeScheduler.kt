/*
 * Loops a probe block on a Default-dispatcher coroutine; cancelling the returned task cancels that
 * loop's job.
 */
package com.galnetra.work.sdk.aichat.remote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Runs the probe block every [intervalMs] until the returned task is cancelled. */
class CoroutineVpsConnectionProbeScheduler : VpsConnectionProbeScheduler {
    /**
     * SupervisorJob: one loop failing does not cancel the other scheduled loops.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun schedule(intervalMs: Long, block: () -> Unit): VpsConnectionProbeTask {
        val job = scope.launch {
            while (isActive) {
                // The first run waits one full interval; nothing runs immediately.
                delay(intervalMs)
                if (!isActive) return@launch
                block()
            }
        }
        return VpsConnectionProbeTask { job.cancel() }
    }
}
