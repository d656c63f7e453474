/*
 * Retries opening an agent for the current campaign, using the remote path when
 * invokeShouldUseRemoteInstall says so. On success the campaign is marked ready and the banner is
 * dismissed. Otherwise a failure is reported and the installed status is shown.
 */
package com.galnetra.work.agentinstall

internal suspend fun retryPendingAgentOpenTask(
    agentId: String,
) {
    val campaign = invokeGetCurrentCampaign()
        ?: return
    val didOpen = if (!invokeShouldUseRemoteInstall(campaign = campaign)) invokeOpenAgent(
        agentId = agentId,
        campaign = campaign,
    ) else invokeAttemptOpenAgent(agentId = agentId, campaign = campaign)
    if (didOpen) {
        invokeOnCampaignReady(campaign = campaign)
        statusBanner.dismiss()
    } else {
        invokeReportInstallFailure(
            campaign = campaign,
            reason = lastError ?: AgentInstallError.AGENT_OPEN_FAILED,
        )
        invokeShowInstalledStatus(campaign = campaign)
    }
    // With no current campaign the early return leaves retryJobRef set.
    retryJobRef = null
}
