/*
 * Resolves a pending attributed agent selection by retrying until a catalog state is available,
 * then rechecking that the request still applies before looking up the requested agent type. A
 * found agent is published to _attributedSelection paired with its request, and any other outcome
 * is logged. On every exit, including errors and cancellation, pendingAttribution is settled
 * against the current VPS catalog.
 */
package com.galnetra.work.home

import com.galnetra.work.home.AgentHomeSelector.AttributedHomeSelection as SelectAttributedAgentRequest
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import java.util.concurrent.CancellationException
import unnamed.AppLogger

internal suspend fun AccioWorkFragmentViewModel.resolvePendingAttributedHomeSelection(
    request: SelectAttributedAgentRequest,
) {
    try {
        // The retry consults canApplyAttributedSelection on each attempt and reloads through
        // AttributedCatalogLoader, logging each retry event to draftStore.
        val catalogState = AttributedHomeCatalogRetry.resolve(
            agentType = request.agentType,
            isCurrent = { canApplyAttributedSelection(request) },
            refresh = { AttributedCatalogLoader(this).load() },
            onEvent = { event -> draftStore.logCatalogRetry(request, event) },
        )
        // A null state is logged as not_authoritative if the request still applies, otherwise as
        // scope_changed.
        if (catalogState == null) {
            val reason = if (canApplyAttributedSelection(request)) "not_authoritative" else "scope_changed"
            AppLogger.warn("home_catalog", "result=rejected reason=$reason")
            return
        }
        // The resolve call suspends, so the request can stop applying even when a catalog state
        // came back.
        if (!canApplyAttributedSelection(request)) {
            AppLogger.info("home_catalog", "result=rejected reason=scope_changed")
            return
        }
        val selectedAgent = AgentHomeSelector.findAvailableAgent(
            catalog = catalogState,
            agentType = request.agentType,
        )
        // Success returns early, so the unavailability logging below runs only when no agent
        // matched.
        if (selectedAgent != null) {
            _attributedSelection.value = request to selectedAgent
            return
        }
        // The draftStore failure entry is written only when the selector gives a reason, but the
        // warning below is logged either way.
        AgentHomeSelector.getAgentUnavailableReason(
            catalog = catalogState,
            agentType = request.agentType,
        )?.let { error ->
            draftStore.logSwitchFailed(
                request = request,
                reason = error,
                catalogCount = catalogState.allAgents.size,
            )
        }
        AppLogger.warn(
            "home_catalog",
            "result=rejected reason=target_unavailable agentType=${request.agentType} count=${catalogState.allAgents.size}",
        )
    } catch (cancelled: CancellationException) {
        // Rethrown so that coroutine cancellation still propagates and is not swallowed by the
        // generic catch below.
        throw cancelled
    } catch (error: Exception) {
        // Other exceptions are logged only by class name and not rethrown, so the caller sees a
        // normal return.
        AppLogger.warn("home_catalog", "result=failed errorType=${error.javaClass.simpleName}")
    } finally {
        // Settle the pending selection against the current VPS catalog on every outcome.
        pendingAttribution = pendingAttribution.settle(
            completed = request,
            catalog = AccioWorkRuntime.agentCatalogStateFor(RcLinkType.VPS).value,
        )
    }
}
