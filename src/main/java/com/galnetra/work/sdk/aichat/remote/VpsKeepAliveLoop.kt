/*
 * Runs a keep-alive loop for a paired VPS session inside a coroutine scope. On each tick it asks
 * the manager whether a device session is ready. It then logs skip reasons or resumption and sends
 * a keep-alive through the manager's session service, logging failures without stopping.
 */
package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.RemoteControlManager.Outcome
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import unnamed.DplLogger

internal class VpsKeepAliveLoop(
    private val intervalMs: Long,
    private val manager: RemoteControlManager
) {
    /**
     * Suspends until the scope is inactive. The delay comes before every check, so with a 30000 ms
     * interval the first keep-alive goes out about 30000 ms after the start.
     */
    suspend fun runKeepAlive(scope: CoroutineScope) {
        // Skip reasons are logged only when they change.
        var lastSkipReason: String? = null
        while (scope.isActive) {
            delay(intervalMs)
            // The given scope may differ from the calling coroutine, so it is checked again after
            // waking and before any work.
            if (!scope.isActive) break
            val outcome = manager.ensureVpsPairedSessionReady()
            when (outcome) {
                is Outcome.Skipped -> {
                    val reason = outcome.skipReason
                    if (reason != lastSkipReason) {
                        lastSkipReason = reason
                        DplLogger.logVerbose(manager.getClientId().orEmpty(), "[RC_FLOW][Manager] vps_keep_alive_skip reason=" + reason)
                    }
                }
                is Outcome.DeviceSession -> {
                    // A non-null reason means the previous tick skipped. Resumption is logged once
                    // and the reason is reset, so that reason can be logged again later.
                    if (lastSkipReason != null) {
                        DplLogger.logVerbose(manager.getClientId().orEmpty(), "[RC_FLOW][Manager] vps_keep_alive_resumed previous=" + lastSkipReason)
                        lastSkipReason = null
                    }
                    val result = manager.vpsSessionService.keepAlive(outcome.deviceId, outcome.sessionId)
                    val exception = result.exceptionOrNull()
                    if (exception != null) {
                        // Only a RemoteCommandException supplies an error code; other failures log
                        // an empty code. Either way the loop goes on to the next tick.
                        val errorCode = (exception as? RemoteCommandException)?.errorCode ?: ""
                        DplLogger.logError(manager.getClientId().orEmpty(), "[RC_FLOW][Manager] vps_keep_alive_fail errorCode=" + errorCode + " message=" + (exception.message ?: ""))
                    }
                }
            }
        }
    }
}
