/*
 * Prefetches a history conversation page by page and returns messages only when every page is a
 * finished snapshot. fetchMessages fetches page 0 through fetchPage, then lets
 * HistoryFirstPageAssembler.alignToQuery pull further pages through a loadOlder callback. Each
 * fetchPage call checks isCurrent around the network request, validates the raw JSON with
 * isCompleteSnapshot, then rechecks the parsed messages against completed request states. Any
 * incomplete or superseded page throws, so a caller gets either the full list or an exception.
 */
package com.galnetra.work.sdk.aichat.history

import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Status
import com.galnetra.work.sdk.aichat.remote.MessageTransport
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

/**
 * 打开历史会话后的首屏/后续页预取。
 *
 * 这里只负责拉取和组装完整 snapshot。
 */
object HistoryMessagePrefetch {

    /**
     * 拉取并验证指定历史页，同时使用 provider 返回的 requestStates 对齐消息快照。
     */
    suspend fun fetchPage(
        isCurrent: () -> Boolean,
        transport: MessageTransport,
        cid: String,
        page: Int,
    ): HistoryFirstPageAssembler.Result {
        // Checking first skips the network call once this prefetch has been superseded; getOrThrow
        // below turns a transport failure into an exception.
        if (!isCurrent()) throw IllegalStateException("Prefetch superseded")
        val response = transport.getMessageList(cid, page, 50).getOrThrow()

        // isCurrent is checked again because the suspend call may have outlived this prefetch.
        if (!isCurrent() || !isCompleteSnapshot(response.data?.result, cid)) {
            throw IllegalStateException("Incomplete history snapshot")
        }

        // 由 HistoryMessageManager 将 provider 响应解析为 ChatMessage。
        val aligned = HistoryMessageManager.assembleFirstPage(cid, response)
        // Blank requestIds are dropped and the rest trimmed, matching how isCompleteSnapshot
        // compares ids.
        val queryRequestIds = aligned.messages
            .mapNotNull { it.requestId?.trim()?.takeIf(String::isNotEmpty) }
            .toSet()
        val completedStateIds = (aligned.requestStates ?: emptyList())
            .filter { it.completed }
            .map { it.requestId }
            .toSet()
        val hasInFlightMessage = aligned.messages.any {
            it.streaming ||
                isTrueValue(it.metadata?.get("is_pending")) ||
                it.status == Status.SENDING ||
                it.status == Status.PENDING
        }
        // For example, query ids {a, b} with only a completed throws, as does a page with no query
        // id at all.
        if (queryRequestIds.isEmpty() || !completedStateIds.containsAll(queryRequestIds) || hasInFlightMessage) {
            throw IllegalStateException("Incomplete mapped messages")
        }
        return aligned
    }

    /**
     * 判断接口响应是否为完整 snapshot。
     *
     * 没有 requestStates 证明“完整”的历史页视为不完整。
     */
    fun isCompleteSnapshot(value: Any?, cid: String): Boolean {
        // Any parse or cast exception inside runCatching becomes false through getOrDefault, so
        // every failure path reads as incomplete.
        return runCatching {
            val root = when (value) {
                is JSONObject -> value
                is String -> JSON.parseObject(value)
                else -> null
            } ?: return@runCatching false

            val requestStates = root["requestStates"] as? JSONArray ?: return@runCatching false
            if (requestStates.isEmpty()) return@runCatching false
            // One bad entry (not an object, a blank or non-string requestId, or not completed)
            // rejects the whole snapshot, not just that entry.
            val completedIds = requestStates.mapTo(mutableSetOf()) { item ->
                val state = item as? JSONObject ?: return@runCatching false
                val requestId = state["requestId"] as? String ?: return@runCatching false
                if (requestId.trim().isEmpty() || !isTrueValue(state["completed"])) {
                    return@runCatching false
                }
                requestId.trim()
            }

            // The list comes from the first non-null of data, messages, list; a non-array value
            // there fails.
            val messages = (root["data"] ?: root["messages"] ?: root["list"]) as? JSONArray
                ?: return@runCatching false
            if (messages.isEmpty()) return@runCatching false

            var hasQuery = false
            messages.forEach { item ->
                val message = item as? JSONObject ?: return@runCatching false
                val requestId = (message["requestId"] as? String)?.trim().orEmpty()
                if (requestId.isNotEmpty()) {
                    if (requestId !in completedIds) return@runCatching false
                    hasQuery = true
                }
                val role = message.getString("role")?.lowercase()
                // These roles must carry a requestId; messages with other roles may lack one.
                if (role in setOf("user", "assistant", "req", "res") && requestId.isEmpty()) {
                    return@runCatching false
                }
                val conversationId = message.getString("conversationId")
                // A missing or empty conversationId passes; only a different non-empty one
                // rejects.
                if (!conversationId.isNullOrEmpty() && conversationId != cid) {
                    return@runCatching false
                }
                // metadata may arrive as an object or a JSON string; anything else counts as
                // absent.
                val metadata = when (val value = message["metadata"]) {
                    is JSONObject -> value
                    is String -> JSON.parseObject(value)
                    else -> null
                }
                if (isTrueValue(message["streaming"]) || isTrueValue((metadata?.get("is_pending")))) {
                    return@runCatching false
                }
                val status = message.getString("status")?.lowercase()
                if (status in setOf("pending", "sending", "streaming")) {
                    return@runCatching false
                }
            }
            // True only if at least one message had a requestId, so a page of only id-less
            // messages fails.
            hasQuery
        }.getOrDefault(false)
    }

    /**
     * 预取完整首页与后续历史页，组装成新的历史快照。
     *
     * transport 不支持 requestState 时返回 null；[isCurrent] 为 false 时中止预取。
     */
    suspend fun fetchMessages(
        transport: MessageTransport,
        cid: String,
        isCurrent: () -> Boolean,
    ): List<ChatMessage>? {
        if (!transport.supportsMessageListRequestState()) return null

        val firstPage = fetchPage(isCurrent, transport, cid, 0)
        // The loadOlder lambda captures nextPage and increments it after reading, so successive
        // calls fetch pages 1, 2, 3 in order.
        var nextPage = 1
        val loaded = HistoryFirstPageAssembler.alignToQuery(
            firstPage = firstPage.messages,
            firstHasMore = firstPage.hasMore,
            firstRequestStates = firstPage.requestStates,
            loadOlder = {
                val page = nextPage++
                val aligned = fetchPage(isCurrent, transport, cid, page)
                HistoryFirstPageAssembler.OlderPage(
                    messages = aligned.messages,
                    hasMore = aligned.hasMore,
                    requestStates = aligned.requestStates,
                )
            },
        )

        // Indices are renumbered from 0 over the assembled list, and every message is marked
        // isPending.
        return loaded.messages.mapIndexed { index, message ->
            message.copy(index = index, isPending = true)
        }
    }

    // true、"1" 或忽略大小写的 "true" 视为真值
    fun isTrueValue(value: Any?): Boolean {
        // For example, true, "1" and "TRUE" give true; the Int 1 also does because its toString is
        // "1"; null gives false.
        return value == true || value?.toString() == "1" || value?.toString()?.equals("true", ignoreCase = true) == true
    }
}
