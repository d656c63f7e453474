/*
 * Holds stateless checks over install states and campaigns. AgentInstallStateChecker uses
 * hasOpenAgentAction to decide whether a finished install should open the agent.
 */
package com.galnetra.work.agentinstall

internal object AgentInstallChecks {
  /**
   * Idle, Failed and Succeeded count as terminal, so an idle machine is treated as settled too;
   * Offered, Installing and every other state return false.
   */
  fun isTerminalState(state: AgentInstallState): Boolean =
    when (state) {
      is AgentInstallState.Idle,
      is AgentInstallState.Failed,
      is AgentInstallState.Succeeded,
      -> true
      else -> false
    }

  fun isCampaignEnabled(campaign: AgentInstallCampaign): Boolean = campaign.isPluginAction

  fun isCampaignActive(campaign: AgentInstallCampaign): Boolean = campaign.isPluginAction

  fun isCampaignComplete(campaign: AgentInstallCampaign): Boolean = campaign.isPluginAction

  fun isCampaignPaused(campaign: AgentInstallCampaign): Boolean = campaign.isAgentAction

  // Plugin campaigns always open the agent; agent campaigns only when an "openAgent" follow-up is configured.
  fun hasOpenAgentAction(campaign: AgentInstallCampaign): Boolean =
    campaign.isPluginAction ||
      (campaign.action as? AgentInstallAction.Agent)
        ?.afterInstall
        ?.any { it.type == "openAgent" } == true
}
