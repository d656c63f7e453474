/*
 * Runs a suspend block under a VpsPrepareGuard. A space change is retried once, and a changed
 * account ends the call with cancellation.
 */
@file:JvmName("VpsSpaceLaunchContextKt")

package com.galnetra.work.sdk.aichat.remote.command

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import unnamed.VpsPrepareGuard
import unnamed.VpsSpaceLaunchContext

internal suspend fun <T> withCurrentVpsSpaceLaunch(
    readAccount: () -> String?,
    readContext: () -> VpsSpaceLaunchContext?,
    block: suspend (VpsPrepareGuard) -> T,
): T {
    // Captured once; every loop pass compares against this first value.
    val accountId = readAccount()
    var spaceRetryUsed = false

    while (true) {
        coroutineContext.ensureActive()
        if (readAccount() != accountId) {
            throw CancellationException("VPS prepare account changed")
        }

        val guard = VpsPrepareGuard(readAccount, readContext)
        // An invalid guard waits 50 ms and is rebuilt. There is no limit on this loop other than
        // coroutine cancellation.
        if (!guard.isValid()) {
            delay(50L)
            continue
        }

        try {
            guard.checkUnchanged()
            val result = block(guard)
            // Checked again after the block, so a change during the block discards its result.
            guard.checkUnchanged()
            return result
        } catch (error: VpsSpaceLaunchChangedException) {
            // A cancelled coroutine ends here instead of being retried.
            coroutineContext.ensureActive()
            // A space change is retried once, as long as the account is still the same.
            if (spaceRetryUsed || readAccount() != accountId) throw error
            spaceRetryUsed = true
        }
    }
}
