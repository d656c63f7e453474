package com.galnetra.work.agentinstall

/**
 * Resolves the hero with ratio only while it is unresolved for requestedUrl, then refreshes.
 */
internal fun renderHeroIfCurrent(
    requestedUrl: String,
    ratio: String?,
) {
    if (heroPrefetch.requestedUrl == requestedUrl && !heroPrefetch.isResolved) {
        heroPrefetch = heroPrefetch.resolve(ratio)
        invokeRefreshUi()
    }
}
