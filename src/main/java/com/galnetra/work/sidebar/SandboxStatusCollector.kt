/*
 * Reacts to sandbox status updates while the VPS link is selected: an active sandbox triggers a
 * VPS refresh, preceded by a feature refresh when the link is not connected, and the pin state is
 * refreshed after every VPS update.
 */
package com.galnetra.work.sidebar

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.session.AccioWorkServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

    /** Collects sandbox status updates. */
    class SandboxStatusCollector(
        private val model: SidebarViewModel,
        private val scope: CoroutineScope
    ) : FlowCollector<VpsSandboxStatus> {
        override suspend fun emit(value: VpsSandboxStatus) {
            if (value == VpsSandboxStatus.ACTIVE && model.linkFlow.value == RcLinkType.VPS) {
                if (!model.isLinkConnected()) {
                    // Failures of the feature refresh are ignored
                    runCatching {
                        AccioWorkServices.sessionGateway.refreshFeatures()
                    }
                }
                model.performRefresh(RcLinkType.VPS)
            }
            // This check is separate from the one above, so the pin state also refreshes for
            // statuses other than active.
            if (model.linkFlow.value == RcLinkType.VPS) {
                model.refreshPinState()
            }
        }
    }
