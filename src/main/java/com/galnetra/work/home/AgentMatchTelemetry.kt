package com.galnetra.work.home

import com.galnetra.work.agentinstall.AgentInstallOnboardingTracker
import unnamed.FileLogger

/**
 * Agent 匹配流程的埋点上报。
 */
class AgentMatchTelemetry {
    /**
     * Replaced by a new set on each add and never cleared, so deduplication lasts for the life of
     * this instance.
     */
    private var reportedSwitchFailKeys: Set<Pair<AgentHomeSelector.AttributedHomeSelection, String>> = emptySet()

    // match_recv 的 src 固定为空，并上报 query 是否存在及其长度。
    fun logMatchReceived(decision: AgentMatchResolver.Decision) {
        // A blank query counts as absent, but queryLength uses the raw length: "   " gives
        // hasQuery=false, queryLength=3.
        val hasQuery = !decision.queryValue.isNullOrBlank()
        AgentInstallOnboardingTracker.forwardEvent(
            ":::accio_onboarding.agent_match_recv",
            mapOf(
                "src" to "",
                "agentType" to decision.agentTypeValue,
                "autoSend" to decision.isAutoSendValue.toString(),
                "hasQuery" to hasQuery.toString(),
                "queryLength" to (decision.queryValue?.length ?: 0).toString()
            )
        )
    }

    // catalog_retry 同时上报埋点并写入本地日志。
    fun logCatalogRetry(request: AgentHomeSelector.AttributedHomeSelection, event: AttributedHomeCatalogRetry.RetryEvent) {
        AgentInstallOnboardingTracker.forwardEvent(
            ":::accio_onboarding.agent_match_catalog_retry",
            mapOf(
                "stage" to event.stageName,
                "attempt" to event.attemptIndex.toString(),
                "delayMs" to event.delayMillis.toString(),
                "result" to event.resultText,
                "reason" to event.reasonText,
                "catalogCount" to event.catalogSize.toString(),
                "agentType" to request.agentTypeValue,
                "autoSend" to request.isAutoSendValue.toString()
            )
        )
        // The same retry fields also go to the local log, with stage written as phase.
        FileLogger.log(
            "home_catalog_retry",
            "phase=${event.stageName} attempt=${event.attemptIndex} delayMs=${event.delayMillis} " +
                "result=${event.resultText} reason=${event.reasonText} catalogCount=${event.catalogSize} " +
                "agentType=${request.agentTypeValue} autoSend=${request.isAutoSendValue}"
        )
    }

    // switch_fail 按 request + reason 去重，同一组合只上报一次。
    fun logSwitchFailed(request: AgentHomeSelector.AttributedHomeSelection, reason: String, catalogCount: Int) {
        // catalogCount is not part of the key, so a repeat failure with a different count is not
        // reported.
        val key = request to reason
        if (reportedSwitchFailKeys.contains(key)) {
            return
        }
        reportedSwitchFailKeys = reportedSwitchFailKeys + key
        AgentInstallOnboardingTracker.forwardEvent(
            ":::accio_onboarding.agent_match_switch_fail",
            mapOf(
                "agentType" to request.agentTypeValue,
                "reason" to reason,
                "catalogCount" to catalogCount.toString()
            )
        )
    }

    // switch_succ 的 catalogSource 固定为 command。
    fun logSwitchSucceeded(request: AgentHomeSelector.AttributedHomeSelection, agentId: String) {
        // Unlike switch_fail, every success is reported, with no deduplication.
        AgentInstallOnboardingTracker.forwardEvent(
            ":::accio_onboarding.agent_match_switch_succ",
            mapOf(
                "agentType" to request.agentTypeValue,
                "agentId" to agentId,
                "autoSend" to request.isAutoSendValue.toString(),
                "catalogSource" to "command"
            )
        )
    }
}
