/*
 * Asks the view model to refresh pending VPS data on each ACTIVE sandbox status emission; every
 * other status is ignored.
 */
package com.galnetra.work.aichat

import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import kotlinx.coroutines.flow.FlowCollector

class VpsActiveCompensationCollector(
        private val viewModel: AIChatViewModel
) : FlowCollector<VpsSandboxStatus> {
    override suspend fun emit(value: VpsSandboxStatus) {
        if (value == VpsSandboxStatus.ACTIVE) {
            viewModel.refreshPendingVpsDataAfterActive()
        }
    }
}
