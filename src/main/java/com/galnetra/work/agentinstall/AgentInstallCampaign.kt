/*
 * Pairs a resolved install action with the campaign's display text and request context, and
 * derives read-only views from whichever action variant it holds.
 */
package com.galnetra.work.agentinstall

import unnamed.RequestContext

data class AgentInstallCampaign(
    val action: AgentInstallAction,
    val campaignId: String,
    val imageUrl: String = "",
    val title: String,
    val message: String,
    val actionText: String,
    val requestContext: RequestContext,
) {
    val bizType: String
        get() = action.bizType

    /**
     * False for a Plugin action, a null package code, or a whitespace-only one.
     */
    val hasNonBlankAgentValue: Boolean
        get() = (action as? AgentInstallAction.Agent)?.packageCode?.isNotBlank() == true

    val agentValue: String?
        get() = (action as? AgentInstallAction.Agent)?.packageCode

    val agentSecondaryValue: String?
        get() = (action as? AgentInstallAction.Agent)?.versionNo

    val pluginValue: String?
        get() = (action as? AgentInstallAction.Plugin)?.pluginCode

    /**
     * For an Agent action, pluginValue is null, so this falls through to the package code. It is
     * null when neither value is present.
     */
    val targetName: String?
        get() = pluginValue ?: agentValue

    val requestSourceId: String
        get() = requestContext.sourceId

    val isAgentAction: Boolean
        get() = action is AgentInstallAction.Agent

    val isPluginAction: Boolean
        get() = action is AgentInstallAction.Plugin
}
