package com.galnetra.work.sdk.aichat.remote

import kotlinx.coroutines.Job

/** 计划中的 VPS 重启前等待在途任务结束，结束后返回 true。 */
private suspend fun joinScheduledRestart(inFlight: Job): Boolean {
    // Returns normally however the job ended, whether completed, failed or cancelled.
    inFlight.join()
    return true
}
