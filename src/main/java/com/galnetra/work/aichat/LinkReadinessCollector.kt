/*
 * Receives link readiness paired with a nullable VPS sandbox status, caches both on the activity,
 * then renders the readiness.
 */
package com.galnetra.work.aichat

import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import kotlinx.coroutines.flow.FlowCollector
import unnamed.LinkReadinessState

internal class LinkReadinessCollector(
    private val activity: AIChatActivity,
) : FlowCollector<Pair<LinkReadinessState, VpsSandboxStatus?>> {
    override suspend fun emit(value: Pair<LinkReadinessState, VpsSandboxStatus?>) {
        handleLinkReadiness(value)
    }

    private suspend fun handleLinkReadiness(pair: Pair<LinkReadinessState, VpsSandboxStatus?>) {
        val (readiness, status) = pair
        // These are stored before rendering, so any read of these fields during
        // renderLinkReadiness sees this emission and not the previous one.
        activity.latestLinkReadiness = readiness
        activity.latestVpsSandboxStatus = status
        activity.renderLinkReadiness(readiness)
    }
}
