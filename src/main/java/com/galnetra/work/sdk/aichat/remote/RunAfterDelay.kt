/*
 * Suspends for delayMs, then runs the block, and cancellation during the delay skips it.
 */
package com.galnetra.work.sdk.aichat.remote

import kotlinx.coroutines.delay

/** recoveryScheduler 的延迟执行：等待 delayMs 后执行块。 */
private suspend fun runAfterDelay(
    delayMs: Long,
    block: () -> Unit,
) {
    delay(delayMs)
    block()
}
