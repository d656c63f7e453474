package unnamed

import com.galnetra.work.agentinstall.AgentInstallCampaign
import com.galnetra.work.agentinstall.AgentInstallCampaignParser

/**
 * Turns an onboarding offer into the campaign the offer sheet and the install flow work on: the
 * offer's primary CTA (biz type, value, params) becomes the install action. Null when the offer
 * has no campaign id or its CTA names nothing this client can install.
 */
object AgentOfferMapper {
    fun toCampaign(offer: AgentOffer): AgentInstallCampaign? {
        if (offer.campaignId.isBlank()) return null
        val action = AgentInstallCampaignParser.resolveAction(offer.bizType, offer.bizValue, offer.bizParams) ?: return null
        return AgentInstallCampaign(
            action = action,
            campaignId = offer.campaignId,
            imageUrl = offer.image,
            title = offer.eventTitle,
            message = offer.eventMessage,
            actionText = offer.actionText,
            requestContext = offer.requestContext,
        )
    }
}
