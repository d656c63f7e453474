/*
 * Fetches pending ask_user requests over the conversation's transport and hands the parsed list to
 * RequestStore with the snapshot token. A failed command returns without logging, while an
 * unparsable result or any exception is logged.
 */
package com.galnetra.work.sdk.aichat.store

import unnamed.DplLogger
import unnamed.MessageStore

/**
 * 从服务端拉取待回复的 ask_user 请求，并应用到 RequestStore。
 */
private suspend fun syncPendingAskUser(cid: String, snapshotToken: RequestStore.SnapshotToken) {
    try {
        val sdk = ConversationRepository.resolveTransport(cid)
        val resp = sdk.sendCommand(
            event = "ask_user.list_pending",
            params = mapOf("conversationId" to cid)
        ).getOrNull() ?: return
        val raw = resp.data?.result
        val parsed = InteractionRequestParser.parseRequests(cid, raw)
        if (parsed == null) {
            DplLogger.logError(
                "ConversationRepo",
                "syncPendingAskUser: invalid snapshot cid=$cid"
            )
            return
        }
        // When RequestStore rejects the token, nothing further runs; otherwise the conversation is
        // refreshed even if the list is empty.
        if (!RequestStore.applyRemote(snapshotToken, parsed)) return
        // 若有 pending 请求，标记会话为 streaming
        if (parsed.isNotEmpty()) {
            MessageStore.setStreaming(cid, true)
            SessionStatusStore.setStreaming(cid, true)
        }
        MessageStore.refreshConversation(cid)
    } catch (e: Exception) {
        DplLogger.logError(
            "ConversationRepo",
            "syncPendingAskUser failed: ${e.message}\n${e.stackTraceToString()}"
        )
    }
}
