/*
 * Shares a whole conversation or a single round, and both entry points follow the same path. Each
 * reads the current conversation id and fails early through the callback if it is blank. It then
 * records a click, loads the messages and builds a snapshot synchronously. Finally it launches a
 * coroutine on the given scope that creates the share, measures the time since the click, reports
 * success or failure to tracking and passes the share URL or the error to the callback. The
 * constructor lambdas are called on every share, so conversation, title and agent data are read
 * fresh each time.
 */
package com.galnetra.work.aichat.share

import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Role
import com.galnetra.work.sdk.aichat.share.ShareCreateOptions
import unnamed.ShareResult as ShareCreateResult
import com.galnetra.work.sdk.aichat.share.ShareService
import com.galnetra.work.sdk.aichat.share.ShareSnapshot
import com.galnetra.work.sdk.aichat.share.ShareSnapshotBuilder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import unnamed.DefaultChatShareTracking
import unnamed.MessageStore

/**
 * Builds share snapshots for a whole conversation or a single round,
 * creates the share and reports the outcome to [ChatShareTracking].
 */
class ChatShareCoordinator(
    private val scope: CoroutineScope,
    private val currentConversationId: () -> String,
    private val shareTitle: () -> String,
    /** Returns `Triple(agentId, agentName, teamId)` of the active agent. */
    private val shareAgentInfo: () -> Triple<String, String, String>,
    private val createShare: suspend (
        snapshot: ShareSnapshot,
        options: ShareCreateOptions,
    ) -> Result<ShareCreateResult> =
        ShareService()::createShare,
    private val loadMessages: (conversationId: String) -> List<ChatMessage> = {
        MessageStore.getMessages(it)
    },
    private val tracking: ChatShareTracking = DefaultChatShareTracking,
) {

    // The callback runs synchronously when there is no conversation; otherwise it runs inside the
    // coroutine launched on the given scope.
    fun shareCurrentSession(onResult: (Result<String>) -> Unit) {
        val cid = currentConversationId()
        if (cid.isBlank()) {
            onResult(Result.failure(IllegalStateException("no conversation")))
            return
        }
        // Taken before the click is tracked, so costMs covers message loading, snapshot building
        // and the create call.
        val startedAt = System.currentTimeMillis()
        tracking.trackShareClick(cid, bizType = "conversation")
        val messages = loadMessages(cid)
        val (agentId, agentName, teamId) = shareAgentInfo()
        // createdAt is the last message's ts, or the current time when the conversation has no
        // messages.
        val snapshot = ShareSnapshotBuilder.buildConversationSnapshot(
            messages = messages,
            title = shareTitle(),
            createdAt = latestMessageTime(messages),
            sharedBy = "",
            agentId = agentId,
            agentName = agentName,
            agentAvatar = null,
        )
        // The launched block uses the cid captured above, so tracking and options keep the id that
        // was current when sharing started.
        scope.launch {
            val result = createShare(
                snapshot,
                ShareCreateOptions(
                    conversationId = cid,
                    bizType = "conversation",
                    title = shareTitle(),
                ),
            )
            val costMs = System.currentTimeMillis() - startedAt
            result
                .onSuccess {
                    tracking.trackShareCreateSucc(
                        conversationId = cid,
                        messageId = "",
                        bizType = "conversation",
                        shareUrl = it.shareUrl,
                        costMs = costMs,
                    )
                }
                .onFailure { e ->
                    tracking.trackShareCreateFail(
                        conversationId = cid,
                        bizType = "conversation",
                        costMs = costMs,
                        error = e.message.orEmpty(),
                    )
                }
            // Success is reduced to the share URL; a failure passes its exception through
            // unchanged.
            onResult(result.map { it.shareUrl })
        }
    }

    // A round is the nearest user message at or before messageId, plus every later message up to
    // the next user message, with TOOL messages dropped.
    fun shareRound(
        messageId: String,
        onResult: (Result<String>) -> Unit,
    ) {
        val cid = currentConversationId()
        if (cid.isBlank()) {
            onResult(Result.failure(IllegalStateException("no conversation")))
            return
        }
        val startedAt = System.currentTimeMillis()
        tracking.trackShareClick(cid, bizType = "round")
        val messages = loadMessages(cid)
        // messageId may match either messageId or id; the first match in list order wins.
        val startIdx = messages.indexOfFirst { it.messageId == messageId || it.id == messageId }
        if (startIdx < 0) {
            // These early failures are tracked as create failures after the click, while a blank
            // conversation reports no event at all.
            tracking.trackShareCreateFail(cid, "round", System.currentTimeMillis() - startedAt, "message not found")
            onResult(Result.failure(IllegalStateException("message not found")))
            return
        }
        // Walks backwards from the match, inclusive. For example, with roles USER, ASSISTANT,
        // TOOL, ASSISTANT, USER and a match at index 3, this gives userIdx 0, nextUserIdx 4 and
        // replies at indices 1 and 3.
        val userIdx = (startIdx downTo 0).firstOrNull { messages[it].role == Role.USER }
        if (userIdx == null) {
            tracking.trackShareCreateFail(cid, "round", System.currentTimeMillis() - startedAt, "no leading user message")
            onResult(Result.failure(IllegalStateException("no leading user message")))
            return
        }
        val nextUserIdx = ((userIdx + 1) until messages.size).firstOrNull { messages[it].role == Role.USER }
        // For the last round of the conversation there is no next user message, so the round runs
        // to the end of the list.
        val endIdx = nextUserIdx ?: messages.size
        val userMsg = messages[userIdx]
        val replies = messages.subList(userIdx + 1, endIdx)
            .filter { it.role != Role.TOOL }
        // The snapshot's agentId comes from the last reply, falling back to the active agent's id
        // when there are no replies or that reply's agentId is null.
        val (defaultAgentId, agentName, teamId) = shareAgentInfo()
        val snapshot = ShareSnapshotBuilder.buildSingleTurnSnapshot(
            userMessage = userMsg,
            assistantMessages = replies,
            title = shareTitle(),
            createdAt = userMsg.ts,
            sharedBy = "",
            agentId = replies.lastOrNull()?.agentId ?: defaultAgentId,
            agentName = agentName,
            agentAvatar = null,
        )
        scope.launch {
            val result = createShare(
                snapshot,
                ShareCreateOptions(
                    conversationId = cid,
                    sourceMessageId = messageId,
                    bizType = "round",
                    title = shareTitle(),
                ),
            )
            val costMs = System.currentTimeMillis() - startedAt
            result
                .onSuccess {
                    tracking.trackShareCreateSucc(
                        conversationId = cid,
                        messageId = messageId,
                        bizType = "round",
                        shareUrl = it.shareUrl,
                        costMs = costMs,
                    )
                }
                .onFailure { e ->
                    tracking.trackShareCreateFail(
                        conversationId = cid,
                        bizType = "round",
                        costMs = costMs,
                        error = e.message.orEmpty(),
                    )
                }
            onResult(result.map { it.shareUrl })
        }
    }

    // Uses the ts of the list's last element; an empty list falls back to the current time.
    private fun latestMessageTime(msgs: List<ChatMessage>): Long =
        msgs.lastOrNull()?.ts ?: System.currentTimeMillis()
}
