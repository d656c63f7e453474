/*
 * Combines a readiness state and a sandbox status into one Pair, the shape LinkReadinessCollector
 * consumes.
 */
package com.galnetra.work.aichat

import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import unnamed.LinkReadinessState

private suspend fun pairLinkReadiness(
    readiness: LinkReadinessState,
    status: VpsSandboxStatus,
) = readiness to status
