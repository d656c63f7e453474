/*
 * Receives the member subscription result for the header button. Each result is first logged as
 * received on the snapshot trace. A loaded result is then delivered on the lifecycle scope. There
 * it is discarded unless the fragment is still attached with the same view and request id, and the
 * subscription context is still active for the current session and account. An accepted payload is
 * saved, stored on the fragment and rendered as header button state.
 */
package com.galnetra.work.home

import android.alibaba.member.base.MemberInterface
import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import com.galnetra.work.runtime.AccioWorkRuntime
import kotlinx.coroutines.launch
import unnamed.AccountMembershipCache
import unnamed.AppSpaceSubscriptionContext
import unnamed.MembershipInfo
import unnamed.WorkspaceRuntimeTracker.SnapshotTrace

internal class HeaderButtonSubscriptionCallback(
    private val diagnostic: SnapshotTrace,
    private val scope: LifecycleCoroutineScope,
    private val fragment: AccioWorkFragment,
    private val requestView: View,
    private val requestId: Long,
    private val subscriptionContext: AppSpaceSubscriptionContext,
    private val member: MemberInterface,
) : MemberInterface.SubscriptionInfoCallback {

    override fun onSubscriptionInfoLoaded(subscriptionInfo: MembershipInfo?) {
        diagnostic.recordStage(
            "received",
            mapOf(
                "source" to "subscription",
                "outcome" to if (subscriptionInfo != null) "success" else "failure",
            ),
        )
        // Running in the lifecycle scope ties delivery to the fragment's lifecycle, so the checks
        // below read fragment state at delivery time rather than at callback time.
        scope.launch {
            // Drop the result once the page, the request or the account scope has changed
            if (!fragment.isAdded ||
                fragment.view !== requestView ||
                requestId != fragment.subscriptionRequestId ||
                !subscriptionContext.isActiveFor(
                    AccioWorkRuntime.instance.sessionStateFlow.value,
                    member.aliId,
                )
            ) {
                diagnostic.recordStage(
                    "discarded",
                    mapOf("layer" to "ui_delivery", "reason" to "scope_or_page_changed"),
                )
                return@launch
            }

            // A null payload that passes the scope checks is silently skipped; its failure outcome
            // was already recorded as received.
            val currentSubscriptionPayload = subscriptionInfo ?: return@launch
            val appContext = fragment.requireContext()
            subscriptionContext.savePayload(
                appContext,
                currentSubscriptionPayload,
            )
            fragment.currentSubscriptionPayload = currentSubscriptionPayload
            // Only a payload without a team id updates the shared account membership cache; team
            // payloads are rendered with the team flag set instead.
            if (subscriptionContext.teamId == null) {
                AccountMembershipCache.updateFromPayload(currentSubscriptionPayload)
            }
            fragment.renderHeaderButton(
                fragment.resolveHeaderButtonState(
                    currentSubscriptionPayload,
                    subscriptionContext.teamId != null,
                ),
            )
            diagnostic.recordStage(
                "applied",
                mapOf("source" to "subscription", "outcome" to "success"),
            )
        }
    }

    /**
     * Errors are only recorded here; nothing is rendered and no request or scope check is made.
     */
    override fun onSubscriptionInfoError(error: String?) {
        diagnostic.recordStage(
            "received",
            mapOf("source" to "subscription", "outcome" to "failure"),
        )
    }
}
