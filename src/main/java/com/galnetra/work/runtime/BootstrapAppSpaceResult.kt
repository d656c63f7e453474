/*
 * Loads the account's app-space catalog through the manager and returns the resulting state
 * wrapped in a Result, with team loading passed in as a lambda.
 */
package com.galnetra.work.runtime

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import unnamed.AppSpaceManager
import unnamed.AppSpaceState
import unnamed.TeamCatalogLoader

/**
 * 构造 bootstrap 结果。
 */
suspend fun bootstrapAppSpaceResult(
    accountId: String,
    allowInitialAdoption: Boolean
): Result<AppSpaceState> {
    // The catalog is required for initial selection only when the runtime's current link type is
    // VPS.
    return AppSpaceManager.loadAccountCatalog(
        accountId = accountId,
        allowInitialAdoption = allowInitialAdoption,
        requireCatalogForInitialSelection = AccioWorkRuntime.currentLinkType == RcLinkType.VPS
    ) {
        // A new loader is created each time this lambda runs.
        TeamCatalogLoader().loadTeams()
    }
}
