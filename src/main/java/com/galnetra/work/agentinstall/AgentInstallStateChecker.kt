/*
 * Decides whether a succeeded install should open the agent now, by combining the machine's state
 * with flags owned by the caller.
 */
package com.galnetra.work.agentinstall

internal object AgentInstallStateChecker {
  /**
   * A null finalizedAgentId never equals the Succeeded agentId, so the result stays false until
   * the caller finalizes that exact agent.
   */
  fun isReadyToOpenAgent(
    state: AgentInstallState,
    finalizedAgentId: String?,
    targetOpened: Boolean,
    hostStarted: Boolean,
  ): Boolean =
    state is AgentInstallState.Succeeded &&
      AgentInstallChecks.hasOpenAgentAction(state.campaign) &&
      !targetOpened &&
      hostStarted &&
      finalizedAgentId == state.agentId
}
