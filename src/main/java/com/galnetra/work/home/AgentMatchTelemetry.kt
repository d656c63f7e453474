/*
 * Sends onboarding tracker events for each stage of matching an agent to a home selection: receipt
 * of a decision, catalog retries, switch failure and switch success. Each method builds a map of
 * string values and forwards it, and catalog retries are also written to a local file log. The
 * only state is the set of switch-failure keys already reported, so that deduplication lasts only
 * as long as this instance.
 */
package com.galnetra.work.home

import com.galnetra.work.agentinstall.AgentInstallOnboardingTracker
import unnamed.FileLogger

/**
 * Agent 匹配流程的埋点上报。
 */
internal class AgentMatchTelemetry {
    /**
     * Each key is a (selection, reason) pair, so deduplication depends on how
     * AttributedHomeSelection defines equality. The set is replaced with a new set on each add
     * rather than changed in place.
     */
    private var reportedSwitchFailKeys: Set<Pair<AgentHomeSelector.AttributedHomeSelection, String>> = emptySet()

    // match_recv 的 src 固定为空，并上报 query 是否存在及其长度。
    fun logMatchReceived(decision: WorkAttributionStore.Decision) {
        // A null, empty or whitespace-only query counts as absent, but queryLength counts raw
        // characters, so a query of two spaces reports hasQuery=false and queryLength=2.
        val hasQuery = !decision.query.isNullOrBlank()
        AgentInstallOnboardingTracker.forwardEvent(
            ":::accio_onboarding.agent_match_recv",
            mapOf(
                "src" to "",
                "agentType" to decision.agentType,
                "autoSend" to decision.autoSend.toString(),
                "hasQuery" to hasQuery.toString(),
                "queryLength" to (decision.query?.length ?: 0).toString()
            )
        )
    }

    // catalog_retry 同时上报埋点并写入本地日志。
    fun logCatalogRetry(request: AgentHomeSelector.AttributedHomeSelection, event: AttributedHomeCatalogRetry.Event) {
        AgentInstallOnboardingTracker.forwardEvent(
            ":::accio_onboarding.agent_match_catalog_retry",
            mapOf(
                "stage" to event.stage,
                "attempt" to event.attempt.toString(),
                "delayMs" to event.delayMs.toString(),
                "result" to event.result,
                "reason" to event.reason,
                "catalogCount" to event.catalogCount.toString(),
                "agentType" to request.agentType,
                "autoSend" to request.autoSend.toString()
            )
        )
        // The file log writes the stage under the key "phase", while the tracker event uses
        // "stage", so searches across both need different keys.
        FileLogger.log(
            "home_catalog_retry",
            "phase=${event.stage} attempt=${event.attempt} delayMs=${event.delayMs} " +
                "result=${event.result} reason=${event.reason} catalogCount=${event.catalogCount} " +
                "agentType=${request.agentType} autoSend=${request.autoSend}"
        )
    }

    // switch_fail 按 request + reason 去重，同一组合只上报一次。
    fun logSwitchFailed(request: AgentHomeSelector.AttributedHomeSelection, reason: String, catalogCount: Int) {
        val key = request to reason
        if (reportedSwitchFailKeys.contains(key)) {
            return
        }
        // The key is recorded before forwarding, so if forwarding throws, this pair is still
        // treated as reported.
        reportedSwitchFailKeys = reportedSwitchFailKeys + key
        // catalogCount is not part of the key, so a repeat with the same request and reason but a
        // different count is dropped.
        AgentInstallOnboardingTracker.forwardEvent(
            ":::accio_onboarding.agent_match_switch_fail",
            mapOf(
                "agentType" to request.agentType,
                "reason" to reason,
                "catalogCount" to catalogCount.toString()
            )
        )
    }

    // switch_succ 的 catalogSource 固定为 command。
    fun logSwitchSucceeded(request: AgentHomeSelector.AttributedHomeSelection, agentId: String) {
        // There is no deduplication here: every call forwards an event.
        AgentInstallOnboardingTracker.forwardEvent(
            ":::accio_onboarding.agent_match_switch_succ",
            mapOf(
                "agentType" to request.agentType,
                "agentId" to agentId,
                "autoSend" to request.autoSend.toString(),
                "catalogSource" to "command"
            )
        )
    }
}
