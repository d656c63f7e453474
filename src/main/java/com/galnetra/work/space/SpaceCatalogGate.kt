package com.galnetra.work.space

import unnamed.AppSpaceManager
import unnamed.AppSpaceState

/** One team-catalog load the space sheet asks for: whose, from the login gate or the sheet, and whether a catalog is already on screen. */
internal data class AppSpaceCatalogRequest(
    val accountId: String,
    val loginGate: Boolean,
    val refresh: Boolean,
) {
    companion object {
        fun from(accountId: String, loginGate: Boolean, refresh: Boolean) =
            AppSpaceCatalogRequest(accountId, loginGate, refresh)
    }
}

/** How a catalog load ended for the space sheet. */
internal sealed interface SpaceCatalogLoadResult {
    /** The catalog was fetched and published. */
    object Ready : SpaceCatalogLoadResult

    /** The fetch failed while a catalog was already shown (a background refresh, or one loaded before), which stays in use. */
    object Fallback : SpaceCatalogLoadResult

    /** The fetch failed with nothing to fall back on; [bootstrap] marks the login gate's first load. */
    data class Error(val bootstrap: Boolean, val cause: Throwable?) : SpaceCatalogLoadResult
}

internal object SpaceCatalogGate {
    /** Runs [fetch] for the request's account and sorts the outcome into ready, fallback or error. */
    suspend fun load(
        request: AppSpaceCatalogRequest,
        fetch: suspend (String) -> Result<AppSpaceState>,
    ): SpaceCatalogLoadResult {
        val before = AppSpaceManager.state.value
        val hadCatalog = before.accountId == request.accountId && before.catalogLoaded
        val result = fetch(request.accountId)
        return when {
            result.isSuccess -> SpaceCatalogLoadResult.Ready
            request.refresh || hadCatalog -> SpaceCatalogLoadResult.Fallback
            else -> SpaceCatalogLoadResult.Error(request.loginGate, result.exceptionOrNull())
        }
    }
}
