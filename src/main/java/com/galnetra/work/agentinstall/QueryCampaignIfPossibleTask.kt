/*
 * Runs one active-offer query for a captured account and attribution, and applies the result only
 * if both still match the live session and the pending attribution. On success it clears the
 * stored pending attribution, records the outcome and, when an offer came back, keeps it as
 * pendingOffer and refreshes the UI. On failure it either schedules a delayed retry through
 * queryCampaignAfterDelay, held in queryJobRef, or clears the stored attribution and records the
 * failure.
 */
package com.galnetra.work.agentinstall

import android.app.Activity
import android.content.Context
import kotlinx.coroutines.launch
import unnamed.AgentInstallAttribution
import unnamed.RequestContext
import unnamed.SessionHolder

internal suspend fun queryCampaignIfPossibleTask(
    requestContext: RequestContext,
    accountId: String,
    attribution: AgentInstallAttribution,
    activity: Activity,
    activeRequest: AgentInstallActiveRequestDecision.Retry,
) {
    val result = repository.queryActiveOffer(requestContext = requestContext)
    heroJobRef = null
    // A null live id never equals accountId, so a signed-out session always resets all state.
    val liveAccountId = SessionHolder.current().accountId?.trim()
    // Drop the result if the account or the attribution changed while the query was running
    if (liveAccountId != accountId || pendingAttribution != attribution) {
        invokeResetAllState()
        return
    }
    // This marks the attribution as consumed, so a later run with the same attribution is dropped
    // unless a retry sets it again.
    pendingAttribution = null
    val latencyMs = invokeElapsedSince(lookupStartedAt)
    if (result.isSuccess) {
        val offer = result.getOrNull()
        AgentInstallPendingAttributionStore(activity).clear()
        heroResolver.releaseRequest(request = activeRequest)
        AgentInstallOnboardingTracker.trackActiveSucceeded(
            flowId = flowId,
            src = attribution.src,
            elapsedMs = latencyMs,
            offer = offer,
        )
        if (offer != null) {
            pendingOffer = offer
            // Only plugin and agent offers are saved, keyed by src: src "x" stores "x:type" and
            // "x:value", and apply writes them asynchronously.
            if (offer.bizType == "plugin" || offer.bizType == "agent") {
                activity.applicationContext
                    .getSharedPreferences("accio_home_src_target", Context.MODE_PRIVATE)
                    .edit()
                    .putString("${offer.src}:type", offer.bizType)
                    .putString("${offer.src}:value", offer.bizValue)
                    .apply()
                AccioWorkAgentInstallEntry.feedbackFlow.tryEmit(offer.src)
            }
            offer.image
            invokeRefreshUi()
        }
    }
    // A successful result holds no exception, so this block runs only on failure.
    result.exceptionOrNull()?.let { throwable ->
        val retryDelayMs = heroResolver.nextRetryDelay(request = activeRequest)
        activeRequest.attempt
        // Schedule another attempt while retries remain and no other retry is pending
        if (retryDelayMs != null && pendingAttribution == null) {
            // Restoring the attribution lets the delayed query pass the attribution check when it
            // runs again.
            pendingAttribution = attribution
            queryJobRef = scope.launch {
                queryCampaignAfterDelay(retryDelayMs = retryDelayMs)
            }
        } else {
            AgentInstallPendingAttributionStore(activity).clear()
            AgentInstallOnboardingTracker.trackActiveFailed(
                flowId = flowId,
                src = attribution.src,
                elapsedMs = latencyMs,
                error = throwable,
            )
        }
    }
}
