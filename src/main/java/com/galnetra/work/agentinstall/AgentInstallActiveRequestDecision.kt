/*
 * Outcome for an active request: retry with key and attempt, already in flight, or exhausted.
 */
package com.galnetra.work.agentinstall

sealed interface AgentInstallActiveRequestDecision {
    class Retry(
        val key: String,
        val attempt: Int,
    ) : AgentInstallActiveRequestDecision

    data object InFlight : AgentInstallActiveRequestDecision

    data object Exhausted : AgentInstallActiveRequestDecision
}
