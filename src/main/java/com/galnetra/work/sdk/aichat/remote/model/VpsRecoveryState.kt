/*
 * Tracks sandbox recovery as a phase, a warming-cycle count and an optional reason code.
 */
package com.galnetra.work.sdk.aichat.remote.model

data class VpsRecoveryState(
    val phase: Phase = Phase.IDLE,
    val warmingCycle: Int = 0,
    val reasonCode: String? = null
) {
    enum class Phase { IDLE, WARMING, RESTARTING, FAILED }

    /**
     * True only in WARMING or RESTARTING; IDLE and FAILED have no task.
     */
    val hasRecoveryTask: Boolean
        get() = phase == Phase.WARMING || phase == Phase.RESTARTING

    companion object {
        const val REASON_ACTIVE_TIMEOUT = "SANDBOX_ACTIVE_TIMEOUT"
        const val REASON_SESSION_RESTART_FAILED = "SANDBOX_SESSION_RESTART_FAILED"
    }
}
