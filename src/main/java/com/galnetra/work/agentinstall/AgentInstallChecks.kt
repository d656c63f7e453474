package com.galnetra.work.agentinstall

internal object AgentInstallChecks {
  /**
   * Idle, Failed and Succeeded count as terminal; every other state is treated as still in
   * progress.
   */
  fun isTerminalState(state: AgentInstallState): Boolean =
    when (state) {
      is AgentInstallState.Idle,
      is AgentInstallState.Failed,
      is AgentInstallState.Succeeded,
      -> true
      else -> false
    }

  fun isCampaignEnabled(campaign: AgentVpsCampaign): Boolean = campaign.isPluginAction

  fun isCampaignActive(campaign: AgentVpsCampaign): Boolean = campaign.isPluginAction

  fun isCampaignComplete(campaign: AgentVpsCampaign): Boolean = campaign.isPluginAction

  fun isCampaignPaused(campaign: AgentVpsCampaign): Boolean = campaign.isAgentAction

  // Plugin campaigns always open the agent; agent campaigns only when an "openAgent" follow-up is configured.
  fun hasOpenAgentAction(campaign: AgentVpsCampaign): Boolean =
    campaign.isPluginAction ||
      (campaign.installAction as? AgentInstallAction.Agent)
        ?.afterInstallList
        ?.any { it.actionType == "openAgent" } == true
}
