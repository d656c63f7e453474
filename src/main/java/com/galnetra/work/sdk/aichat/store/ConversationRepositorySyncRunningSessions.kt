/*
 * Queries the transport for running sessions and aligns local streaming flags with the reply.
 * Every conversation id in the reply is marked streaming in both MessageStore and
 * StreamingStateStore. Streaming ids missing from the reply, and then the target conversation, are
 * cleared only when they share the queried conversation's link type, have no pending writes and
 * show no recent streaming activity. Ids starting with "pending-" are skipped only in the target
 * check. A missing reply or any exception falls back to reconcileConversation, but only when an
 * explicit id was passed.
 */
package com.galnetra.work.sdk.aichat.store

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.ConversationStateStore
import unnamed.DplLogger
import unnamed.MessageStore

/**
 * 通过 running.sessions 查询运行中会话，并据此同步各会话的 streaming 标记。
 *
 * 查询无结果或失败时，若传入了 [reconcileCid]，则对该 cid 执行 reconcile。
 *
 * @param reconcileCid 需要同步的 cid；为 null 或空白时使用当前会话 cid
 */
internal suspend fun syncRunningSessions(reconcileCid: String?) {
    try {
        val cid = reconcileCid ?: ConversationRepository.getCurrentConversationIdStatic()
        // getOrNull yields null when the command fails, so a failed command and an empty reply
        // both take the early return below.
        val response = ConversationRepository.transportFor(cid).sendCommand("running.sessions").getOrNull()
        if (response == null) {
            if (reconcileCid != null) ConversationRepository.reconcileConversation(reconcileCid)
            return
        }

        val result = response.dataValue?.resultValue
        val runningSessions = ConversationRepository.sessionEntries(result)
        // Only the first element of each session entry, the conversation id, is kept; the set
        // serves the membership checks further down.
        val runningConversationIds = runningSessions.map { it.first }.toSet()

        val currentCid = reconcileCid?.takeIf { it.isNotBlank() }
            ?: ConversationRepository.getCurrentConversationIdStatic()
        // The queried link type scopes all clearing: conversations on another link type are never
        // cleared by this reply, and a null link type disables clearing entirely.
        val queriedLink = currentCid?.let { ConversationStateStore.getLinkType(it) }

        // The function suspends until these store updates finish on Dispatchers.Default.
        withContext(Dispatchers.Default) {
            // 标记运行中会话的 streaming 状态
            runningConversationIds.forEach { runningCid ->
                MessageStore.setStreaming(runningCid, true)
                StreamingStateStore.instance.setStreaming(runningCid, true, reason = "syncRunningSessions")
            }

            // 同频道内不在运行列表中的 streaming 会话，仅在无待写数据且近期无 streaming 活动时清除
            val streamingSnapshot = StreamingStateStore.instance.streamingIds.value
            streamingSnapshot.forEach { staleCid ->
                if (staleCid !in runningConversationIds) {
                    val staleChannel = ConversationStateStore.getLinkType(staleCid)
                    if (queriedLink != null && staleChannel == queriedLink) {
                        if (!ConversationRepository.hasPendingWrites(staleCid) &&
                            !StreamingStateStore.instance.isStreamingRecently(staleCid)
                        ) {
                            ConversationRepository.clearStreamingState(staleCid, reason = "syncRunningSessions:stale")
                            DplLogger.logVerbose("ConversationRepo", "syncRunningSessions: cleared stale streaming for cid=$staleCid")
                        }
                    }
                }
            }

            // 如果目标会话不在运行列表中，清除其 streaming 状态（pending- 会话除外）
            val targetCid = reconcileCid?.takeIf { it.isNotBlank() } ?: ConversationRepository.getCurrentConversationIdStatic()
            // Example: target "c1" is absent from the reply, has no pending writes, has the
            // queried link type and has no recent streaming, so it is cleared with reason
            // "syncRunningSessions:notRunning".
            if (targetCid != null && targetCid.isNotBlank() && targetCid !in runningConversationIds) {
                // 有待写数据的会话不清除
                if (!ConversationRepository.hasPendingWrites(targetCid)) {
                    // 只对同频道会话清除 streaming 状态
                    val targetChannelType = ConversationStateStore.getLinkType(targetCid)

                    if (!targetCid.startsWith("pending-")) {
                        val channelMatch = queriedLink != null && targetChannelType == queriedLink
                        // 近期仍有 streaming 活动的会话不清除
                        if (channelMatch && !StreamingStateStore.instance.isStreamingRecently(targetCid)) {
                            ConversationRepository.clearStreamingState(targetCid, reason = "syncRunningSessions:notRunning")
                            DplLogger.logVerbose("ConversationRepo", "syncRunningSessions: cid=$targetCid not running, cleared streaming state")
                        }
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Any exception ends here, including one thrown by the store updates; without an explicit
        // id the failure is only logged.
        DplLogger.logError("ConversationRepo", "syncRunningSessions failed: ${e.message}, fallback to reconcile\n${e.stackTraceToString()}")
        if (reconcileCid != null) {
            // 降级为 reconcile
            ConversationRepository.reconcileConversation(reconcileCid)
        }
    }
}
