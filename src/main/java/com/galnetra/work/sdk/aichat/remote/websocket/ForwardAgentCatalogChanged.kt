package com.galnetra.work.sdk.aichat.remote.websocket

import okhttp3.WebSocket

/** Agent 目录变更推送：转发给业务层 */
internal fun WsClient.forwardAgentCatalogChanged(
    current: WebSocket,
    message: WsMessage.AgentCatalogChanged,
) {
    // Pushes from a socket that is no longer current are dropped.
    if (webSocket !== current) return
    onAgentCatalogChanged?.invoke(message.payload)
}
