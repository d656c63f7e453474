/*
 * Declares suspendable refreshes for devices, models and the agent catalog, plus synchronous hooks
 * for account switches and logout.
 */
package com.galnetra.work.runtime

import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import unnamed.FeatureResult
import unnamed.ModelVO

interface AccioWorkFeatureRefreshDelegate {
    suspend fun refreshDevices(trigger: String? = null): FeatureResult<RcPcDevice>
    suspend fun refreshModels(): Result<List<ModelVO>>
    suspend fun refreshAgentCatalog(): Result<List<AgentVO>>
    fun onAccountChanged(previousAccountId: String?)
    fun onLogout()
}
