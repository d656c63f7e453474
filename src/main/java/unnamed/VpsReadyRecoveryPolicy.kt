/*
 * Maps five facts about the link to one recovery decision. The checks run in order and the first
 * match wins, so a missing terminal snapshot outweighs every other fact.
 */
package unnamed

import com.galnetra.work.sdk.aichat.remote.VpsReadyRecoveryDecision

/** Decides what a VPS ready-recovery check does from the link's current facts. */
object VpsReadyRecoveryPolicy {
    fun decide(
        hasTerminalSnapshot: Boolean,
        cycleInFlight: Boolean,
        wsConnected: Boolean,
        sandboxActive: Boolean,
        sameEpoch: Boolean,
    ): VpsReadyRecoveryDecision = when {
        !hasTerminalSnapshot -> VpsReadyRecoveryDecision.SKIP_NO_TERMINAL
        cycleInFlight -> VpsReadyRecoveryDecision.SKIP_CYCLE_IN_FLIGHT
        !wsConnected -> VpsReadyRecoveryDecision.SKIP_NOT_READY
        // The link counts as recovered only when the sandbox is active within the same epoch. For
        // example, an active sandbox in a different epoch falls through to querying the
        // authoritative status.
        sandboxActive && sameEpoch -> VpsReadyRecoveryDecision.REPORT_RECOVERED
        else -> VpsReadyRecoveryDecision.QUERY_AUTHORITATIVE_STATUS
    }
}
