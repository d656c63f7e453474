/*
 * Waits the given delay, clears queryJobRef, then runs the campaign query again.
 */
package com.galnetra.work.agentinstall

import kotlinx.coroutines.delay

internal suspend fun queryCampaignAfterDelay(
    retryDelayMs: Long,
) {
    delay(retryDelayMs)
    queryJobRef = null
    invokeQueryCampaignIfPossible()
}
