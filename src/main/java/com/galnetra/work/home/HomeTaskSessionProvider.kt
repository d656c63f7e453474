/*
 * Returns the agent session the fragment's view model currently holds, or null when none is
 * stored. Callers pass the space state, link type and cached PC device.
 */
package com.galnetra.work.home

import com.galnetra.work.runtime.CachedPcDevice
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import unnamed.AgentSession
import unnamed.AppSpaceState

internal class HomeTaskSessionProvider(
    private val fragment: AccioWorkFragment
) {

    suspend operator fun invoke(
        spaceState: AppSpaceState,
        linkType: RcLinkType,
        cachedPc: CachedPcDevice?
    ): AgentSession? {
        return fragment.viewModel.agentSession
    }
}
