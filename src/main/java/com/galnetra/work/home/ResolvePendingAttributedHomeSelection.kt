package com.galnetra.work.home

import com.galnetra.work.home.AgentHomeSelector.SelectAttributedAgentRequest
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import java.util.concurrent.CancellationException
import unnamed.AppLogger

internal suspend fun AccioWorkFragmentViewModel.resolvePendingAttributedHomeSelection(
    request: SelectAttributedAgentRequest,
) {
    try {
        val catalogState = AttributedHomeCatalogRetry.resolveWithRetry(
            targetAgentType = request.agentTypeValue,
            canRetry = { canReuseRequest(request) },
            loadCatalogState = { loadAttributedCatalog() },
            onEvent = { event -> draftStore.onCatalogRetryEvent(request, event) },
        )
        if (catalogState == null) {
            // A null catalog is logged as not_authoritative while the request is still reusable,
            // otherwise as scope_changed.
            val reason = if (canReuseRequest(request)) "not_authoritative" else "scope_changed"
            AppLogger.warn("home_catalog", "result=rejected reason=$reason")
            return
        }
        // The scope can change while the retry suspends, so check the request again before using
        // the catalog.
        if (!canReuseRequest(request)) {
            AppLogger.info("home_catalog", "result=rejected reason=scope_changed")
            return
        }
        val selectedAgent = AgentHomeSelector.findAvailableAgent(
            catalogState = catalogState,
            selectedAgentType = request.agentTypeValue,
        )
        if (selectedAgent != null) {
            // Only a found agent is published; a miss falls through to report the unavailable
            // reason.
            pendingAttributedHomeSelectionSignal.value = request to selectedAgent
            return
        }
        AgentHomeSelector.getAgentUnavailableReason(
            catalogState = catalogState,
            selectedAgentType = request.agentTypeValue,
        )?.let { error ->
            draftStore.onTargetUnavailable(
                validatedRequest = request,
                error = error,
                availableAgentCount = catalogState.rawAgentList.size,
            )
        }
        AppLogger.warn(
            "home_catalog",
            "result=rejected reason=target_unavailable agentType=${request.agentTypeValue} count=${catalogState.rawAgentList.size}",
        )
    } catch (cancelled: CancellationException) {
        // Rethrow cancellation so the generic catch below does not swallow it; the finally block
        // still settles the pending selection.
        throw cancelled
    } catch (error: Exception) {
        AppLogger.warn("home_catalog", "result=failed errorType=${error.javaClass.simpleName}")
    } finally {
        // Settle the pending selection against the current VPS catalog on every outcome.
        pendingAttributedHomeSelection = pendingAttributedHomeSelection.settle(
            request = request,
            catalogState = peekSessionGateway().agentCatalogFlow(RcLinkType.VPS).value,
        )
    }
}
