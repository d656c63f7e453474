/*
 * Result of picking a campaign: one to show, or a reason string for server suppression,
 * unrenderable or malformed input.
 */
package com.galnetra.work.agentinstall

sealed interface AgentInstallCampaignSelection {
    data class Campaign(
        val value: AgentInstallCampaign,
    ) : AgentInstallCampaignSelection

    data class SuppressedByServer(
        val reason: String,
    ) : AgentInstallCampaignSelection

    data class NotRenderable(
        val reason: String,
    ) : AgentInstallCampaignSelection

    data class Malformed(
        val reason: String,
    ) : AgentInstallCampaignSelection

    /**
     * Only Campaign yields a value; every other case gives null.
     */
    val displayableCampaign: AgentInstallCampaign?
        get() = (this as? Campaign)?.value
}
