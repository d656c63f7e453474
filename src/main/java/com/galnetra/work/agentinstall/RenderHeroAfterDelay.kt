package com.galnetra.work.agentinstall

import kotlinx.coroutines.delay

internal suspend fun renderHeroAfterDelay(
    requestedUrl: String,
) {
    // After two seconds the scan job reference is cleared before the fallback check.
    delay(2_000)
    scanJobRef = null
    // Fall back to rendering without a ratio if the hero is still pending for the same URL
    if (heroPrefetch.requestedUrl == requestedUrl && !heroPrefetch.isResolved) {
        heroPrefetch = heroPrefetch.resolve(ratio = null)
        invokeRefreshUi()
    }
}
