/*
 * Models every state of an agent install flow as a sealed hierarchy, so a `when` over it can cover
 * each case. Every state except `Idle` carries the campaign it concerns. `Installing` adds the job
 * id and an optional progress and step. `Failed` pairs an `AgentInstallError` with an optional
 * code, message and retry flag.
 */
package com.galnetra.work.agentinstall

sealed interface AgentInstallState {

    data object Idle : AgentInstallState

    data class Offered(
        val campaign: AgentInstallCampaign
    ) : AgentInstallState

    data class Starting(
        val campaign: AgentInstallCampaign
    ) : AgentInstallState

    data class WaitingForLogin(
        val campaign: AgentInstallCampaign
    ) : AgentInstallState

    data class WaitingForVps(
        val campaign: AgentInstallCampaign
    ) : AgentInstallState

    /**
     * `progress` and `currentStep` are nullable, so consumers must handle an installing state that
     * has no progress figure or step text yet.
     */
    data class Installing(
        val campaign: AgentInstallCampaign,
        val jobId: String,
        val progress: Int?,
        val currentStep: String?
    ) : AgentInstallState

    data class Succeeded(
        val campaign: AgentInstallCampaign,
        val agentId: String
    ) : AgentInstallState

    /**
     * Only `error` is required; `retryable` defaults to false, so a failure is treated as final
     * unless the creator says otherwise.
     */
    data class Failed(
        val campaign: AgentInstallCampaign,
        val error: AgentInstallError,
        val errorCode: String? = null,
        val errorMessage: String? = null,
        val retryable: Boolean = false
    ) : AgentInstallState
}
