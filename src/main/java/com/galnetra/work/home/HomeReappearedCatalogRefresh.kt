/*
 * Asks the shared feature coordinator to ensure the agent display catalog for the link type fixed
 * at construction.
 */
package com.galnetra.work.home

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.session.AccioWorkServices

internal class HomeReappearedCatalogRefresh(
    private val linkType: RcLinkType,
) {
    suspend fun run() {
        AccioWorkServices.featureCoordinator.ensureAgentDisplayCatalog(linkType = linkType)
    }
}
