/*
 * Ensures the agent display catalog via the feature coordinator for the link type captured at
 * construction.
 */
package com.galnetra.work.home

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.session.AccioWorkServices

internal class HomeVisibleCatalogRefresh(
    private val coldStartSelectedLink: RcLinkType,
) {
    suspend fun run() {
        AccioWorkServices.featureCoordinator.ensureAgentDisplayCatalog(linkType = coldStartSelectedLink)
    }
}
