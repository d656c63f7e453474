/*
 * Suspends while the shared feature coordinator ensures the agent display catalog for the given
 * link type.
 */
package com.galnetra.work.aichat

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.session.AccioWorkServices

internal suspend fun loadMessageAgentCatalog(linkType: RcLinkType) {
    AccioWorkServices.featureCoordinator.ensureAgentDisplayCatalog(linkType)
}
