/*
 * Turns a named status event into two finished rows: an assistant row holding one tool call, and a
 * tool row whose content is the JSON text of the result. `expandSystemRow` reads the event name
 * and detail from an existing message's metadata and hands them to `toToolMessages`. Ineligible
 * messages and unsupported names yield null. Both rows derive their ids from one source id, so the
 * same input always produces the same ids.
 */
package com.galnetra.work.sdk.aichat.model

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

/**
 * Expands assistant/system status carriers into a pair of tool rows:
 * an assistant row holding the tool call and a tool row holding its result.
 */
object SystemStatusEvent {
    /**
     * Only these event names are expanded; any other name makes `toToolMessages` return null.
     */
    val supportedNames: Set<String> = setOf(
        "compaction",
        "memory_flush",
        "session_recall",
        "max_turns_reached",
        "reflection",
    )

    fun isSupported(name: String): Boolean = supportedNames.contains(name)

    /**
     * Normalizes a detail value to a string-keyed map: a fastjson `JSONObject` yields its inner
     * map, other maps drop non-String keys, and any other value becomes empty.
     */
    private fun detailMap(value: Any?): Map<String, Any?> = when (value) {
        is JSONObject -> value.innerMap ?: emptyMap()
        is Map<*, *> -> value.entries
            .filter { it.key is String }
            .associate { (key, item) -> key as String to item }
        else -> emptyMap()
    }

    /**
     * Accepts numbers or integer strings, so "3" gives 3 and 3.9 truncates to 3, while "3.5" or
     * other types give null.
     */
    private fun number(value: Any?): Int? = when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }

    private fun recallItems(detail: Map<String, Any?>): List<Map<String, Any?>> {
        // "items" is consulted only when "recallItems" is absent or null.
        val raw = detail["recallItems"] ?: detail["items"]
        // A non-list value gives an empty list, and elements that are not maps or are empty maps
        // are dropped.
        return (raw as? List<*>)?.mapNotNull { item ->
            detailMap(item).takeIf { it.isNotEmpty() }
        }.orEmpty()
    }

    /**
     * Convert one system-status carrier into a completed synthetic tool row pair:
     *   status-assistant-* with toolCalls == [ToolCallSpec(...)]
     *   status-result-*    with role == TOOL and toolCallId == call.id
     */
    fun toToolMessages(
        conversationId: String,
        messageId: String?,
        eventName: String,
        detail: Map<String, Any?>?,
        ts: Long,
        rowId: String? = null,
        agentId: String? = null,
        parentMessageId: String? = null,
        turnId: String? = null,
        requestId: String? = null,
        traceId: String? = null,
    ): List<ChatMessage>? {
        if (!isSupported(eventName)) return null
        val cleanDetail = detail ?: emptyMap()
        // A blank rowId counts as absent. For example, a null rowId with messageId "m1", event
        // "compaction" and ts 100 gives "m1-compaction-100", and a null messageId becomes
        // "message".
        val sourceId = rowId?.takeIf { it.isNotBlank() } ?: "${messageId ?: "message"}-$eventName-$ts"
        val toolCallId = "status-$sourceId"
        // For `session_recall`, the arguments carry only the cleaned recall items; other events
        // pass the whole detail through.
        val args: Map<String, Any?> = when (eventName) {
            "session_recall" -> mapOf("recallItems" to recallItems(cleanDetail))
            else -> cleanDetail
        }

        val assistant = ChatMessage(
            id = "status-assistant-$sourceId",
            conversationId = conversationId,
            parentMessageId = messageId,
            turnId = turnId,
            requestId = requestId,
            traceId = traceId,
            role = Role.ASSISTANT,
            content = "",
            toolCalls = listOf(ToolCallSpec(id = toolCallId, name = eventName, arguments = args)),
            metadata = mapOf(
                "type" to "system.event",
                "systemRow" to true,
                "eventName" to eventName,
                "statusEvent" to eventName,
                "detail" to cleanDetail,
            ),
            streaming = false,
            finalized = true,
            status = Status.SENT,
            rowId = rowId,
            agentId = agentId,
            ts = ts,
        )

        // The count prefers "recallItemCount", then "count", then the number of parsed items. For
        // example, with no count keys and two valid items, the count is 2.
        val resultPayload: Any = if (eventName == "session_recall") {
            val items = recallItems(cleanDetail)
            mapOf(
                "count" to (number(cleanDetail["recallItemCount"]) ?: number(cleanDetail["count"]) ?: items.size),
                "items" to items,
            )
        } else {
            // Empty detail becomes {"completed": true}, so the result is never an empty object.
            cleanDetail.ifEmpty { mapOf("completed" to true) }
        }
        // The tool row links to the assistant's call through the shared toolCallId. The ":result"
        // suffix keeps the two row ids distinct. A timestamp one higher orders it after the call,
        // except at `Long.MAX_VALUE`, where adding one would overflow.
        val tool = ChatMessage(
            id = "status-result-$sourceId",
            conversationId = conversationId,
            parentMessageId = messageId,
            turnId = turnId,
            requestId = requestId,
            traceId = traceId,
            role = Role.TOOL,
            content = JSON.toJSONString(resultPayload),
            toolCallId = toolCallId,
            toolName = eventName,
            metadata = mapOf(
                "type" to "system.event",
                "systemRow" to true,
                "eventName" to eventName,
                "statusEvent" to eventName,
                "detail" to cleanDetail,
                "is_error" to false,
            ),
            streaming = false,
            finalized = true,
            status = Status.SENT,
            rowId = rowId?.let { "$it:result" },
            agentId = agentId,
            ts = if (ts == Long.MAX_VALUE) ts else ts + 1,
        )
        // The call row always precedes its result row.
        return listOf(assistant, tool)
    }

    /**
     * Rows that already carry tool calls are skipped, so an assistant row produced here is not
     * expanded again. Tool rows are skipped too.
     */
    fun expandSystemRow(message: ChatMessage): List<ChatMessage>? {
        if (message.role != Role.ASSISTANT && message.role != Role.SYSTEM) return null
        if (!message.toolCalls.isNullOrEmpty()) return null
        val metadata = message.metadata ?: return null
        val detail = detailMap(metadata["detail"])
        // The event name is the first non-blank value found, checking metadata before detail and
        // "statusEvent" before "eventName". If none is found, the result is null.
        val eventName = listOf(
            metadata["statusEvent"],
            metadata["eventName"],
            detail["statusEvent"],
            detail["eventName"],
        ).asSequence().mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }.firstOrNull() ?: return null
        // When rowId is null, serverId supplies the source id.
        return toToolMessages(
            conversationId = message.conversationId,
            messageId = message.messageId,
            eventName = eventName,
            detail = detail,
            ts = message.ts,
            rowId = message.rowId ?: message.serverId,
            agentId = message.agentId,
            parentMessageId = message.parentMessageId,
            turnId = message.turnId,
            requestId = message.requestId,
            traceId = message.traceId,
        )
    }
}
