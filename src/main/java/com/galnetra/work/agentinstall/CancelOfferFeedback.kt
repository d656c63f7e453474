/*
 * Sends cancel feedback for the given offer through the shared feedback sender.
 */
package com.galnetra.work.agentinstall

import unnamed.AgentOffer

internal suspend fun cancelOfferFeedback(offer: AgentOffer) {
    invokeSendOfferFeedback(offer, AgentInstallFeedbackAction.CANCEL)
}
