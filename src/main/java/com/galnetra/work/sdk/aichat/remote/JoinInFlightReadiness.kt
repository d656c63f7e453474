/*
 * Suspends until the job completes, whether cancelled or not, then reports true.
 */
package com.galnetra.work.sdk.aichat.remote

import kotlinx.coroutines.Job

/** 等待在途任务结束后返回 true。 */
private suspend fun joinInFlightReadiness(inFlightJob: Job): Boolean {
    inFlightJob.join()
    return true
}
