/*
 * Refreshes plugin bindings only while the caller's context key still matches the key built for
 * this link and agent.
 */
package com.galnetra.work.aichat

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

internal suspend fun AIChatViewModel.checkAndRefreshPluginBindings(
    contextKey: String,
    link: RcLinkType,
    agent: String,
    cid: String?,
    migrateLegacy: Boolean
) {
    val currentKey = sessionGateway.buildAgentKey(link, agent)
    // A stale key means the link or agent changed after the request began, so the refresh is
    // skipped.
    if (contextKey != currentKey) return
    sessionGateway.refreshPluginBindings(link, agent, cid, migrateLegacy)
}
