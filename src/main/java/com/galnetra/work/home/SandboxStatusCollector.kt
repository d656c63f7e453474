/*
 * Acts as a flow collector of sandbox statuses, where only an ACTIVE value triggers the view
 * model's refresh of pending VPS data and other statuses are dropped.
 */
package com.galnetra.work.home

import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import kotlinx.coroutines.flow.FlowCollector

/**
 * 收集 sandbox status flow，active 时刷新 VPS 数据
 */
internal class SandboxStatusCollector(
    private val viewModel: AccioWorkFragmentViewModel,
) : FlowCollector<VpsSandboxStatus> {
    override suspend fun emit(value: VpsSandboxStatus) {
        collectStatus(value = value)
    }

    suspend fun collectStatus(value: VpsSandboxStatus) {
        if (value == VpsSandboxStatus.ACTIVE) {
            viewModel.refreshPendingVpsDataAfterActive()
        }
    }
}
