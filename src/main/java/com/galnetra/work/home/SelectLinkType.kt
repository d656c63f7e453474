/*
 * Asks the shared feature coordinator to ensure the agent display catalog for the given link type,
 * suspending until it returns.
 */
package com.galnetra.work.home

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.session.AccioWorkServices

internal suspend fun AccioWorkFragmentViewModel.selectLinkType(
    linkType: RcLinkType,
) {
    AccioWorkServices.featureCoordinator.ensureAgentDisplayCatalog(linkType)
}
