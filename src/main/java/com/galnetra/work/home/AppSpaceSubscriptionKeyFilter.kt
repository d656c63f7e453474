/*
 * Yields the state's account id as a key only on a VPS link while the space is ready, not selected
 * and not switching; otherwise it yields null.
 */
package com.galnetra.work.home

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import unnamed.AppSpaceState

internal class AppSpaceSubscriptionKeyFilter : suspend (AppSpaceState, RcLinkType) -> String? {
    override suspend fun invoke(
        state: AppSpaceState,
        linkType: RcLinkType,
    ): String? =
        state.accountId
            ?.takeIf { linkType == RcLinkType.VPS && state.isReady && !state.isSelected && !state.isSwitching }
}
