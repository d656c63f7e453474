/*
 * Pure rules that decide, from the connection and sandbox status, whether a VPS session is ready
 * or can be reused.
 */
package unnamed

import com.galnetra.work.link.VpsReadinessDecision
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus

object VpsReadinessChecker {

    fun decideReadiness(
        wsConnected: Boolean,
        statusQuerySucceeded: Boolean,
        sandboxStatus: String?,
    ): VpsReadinessDecision {
        // Disconnection takes priority over status; otherwise READY needs a successful query
        // reporting active, else PREPARE_SESSION.
        return when {
            !wsConnected -> VpsReadinessDecision.PREPARE_AND_CONNECT
            statusQuerySucceeded && sandboxStatus == VpsSandboxStatus.ACTIVE.value ->
                VpsReadinessDecision.READY
            else -> VpsReadinessDecision.PREPARE_SESSION
        }
    }

    fun canReuseSession(
        wsConnected: Boolean,
        sandboxStatus: String?,
        targetDeviceId: String?,
        appSpaceReady: Boolean,
        spaceSwitchPending: Boolean,
    ): Boolean {
        // All conditions must hold; for example, an active sandbox with a blank device id or a
        // pending space switch returns false.
        return wsConnected &&
            sandboxStatus == VpsSandboxStatus.ACTIVE.value &&
            targetDeviceId != null &&
            !targetDeviceId.isBlank() &&
            appSpaceReady &&
            !spaceSwitchPending
    }
}
