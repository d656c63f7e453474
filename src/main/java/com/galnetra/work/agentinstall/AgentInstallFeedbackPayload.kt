/*
 * Builds the feedback record sent for a campaign action, from either an AgentInstallCampaign or an
 * AgentOffer. Both factories copy the campaign id and the request's src, deviceId, accioId and
 * appVersion, turn the action into its wireValue string, and set terminalType to the default.
 */
package com.galnetra.work.agentinstall

import unnamed.AgentOffer

internal data class AgentInstallFeedbackPayload(
  val campaignId: String,
  val action: String,
  val src: String,
  val deviceId: String,
  val accioId: String,
  val terminalType: String,
  val appVersion: String,
) {
  companion object {
    /**
     * Every payload built through fromCampaign or fromOffer carries this value; only a direct
     * constructor call can set another.
     */
    const val DEFAULT_TERMINAL_TYPE = "vps"

    fun fromCampaign(
      campaign: AgentInstallCampaign,
      action: AgentInstallFeedbackAction,
    ): AgentInstallFeedbackPayload =
      AgentInstallFeedbackPayload(
        campaignId = campaign.campaignId,
        action = action.wireValue,
        src = campaign.requestContext.src,
        deviceId = campaign.requestContext.deviceId,
        accioId = campaign.requestContext.accioId,
        terminalType = DEFAULT_TERMINAL_TYPE,
        appVersion = campaign.requestContext.appVersion,
      )

    /**
     * Mirrors fromCampaign field for field, but reads the request data from offer.request instead
     * of campaign.requestContext.
     */
    fun fromOffer(
      offer: AgentOffer,
      action: AgentInstallFeedbackAction,
    ): AgentInstallFeedbackPayload =
      AgentInstallFeedbackPayload(
        campaignId = offer.campaignId,
        action = action.wireValue,
        src = offer.request.src,
        deviceId = offer.request.deviceId,
        accioId = offer.request.accioId,
        terminalType = DEFAULT_TERMINAL_TYPE,
        appVersion = offer.request.appVersion,
      )
  }
}
