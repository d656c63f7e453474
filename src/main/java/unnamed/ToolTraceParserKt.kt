/*
 * Turns tool data into chat display models. Progress entries are folded in order into
 * ToolCompleted and AssistantText items, and streamed text builds up until a completed tool or the
 * end of the list flushes it. Task summary text is split into a header of "key: value" lines, a
 * <task_result> body and a <tool_trace> JSON array, which parseTaskSummary assembles into a
 * SpawnResult.
 */
package unnamed

import com.galnetra.work.sdk.aichat.model.ToolProgressEntry

import org.json.JSONArray
import org.json.JSONObject

internal fun List<ToolProgressEntry>.toProgressItems(): List<ChatContent> = buildProgressItems(this)

/** Parse task summary from tool output. */
internal fun parseTaskSummaryText(s: String): SpawnResult? = parseTaskSummary(s)

// ── Private helpers ──

private fun buildProgressItems(entries: List<ToolProgressEntry>): List<ChatContent> {
    // Entries without detail are skipped. Only the most recent streaming text, with deltas appended, is kept pending.
    if (entries.isEmpty()) return emptyList()
    val result = mutableListOf<ChatContent>()
    var pendingStreamingText: String? = null

    for (entry in entries) {
        val detail = entry.detail ?: continue
        // A non-null completedTool marks a finished tool and its value becomes the tool name; any
        // text streamed before it is emitted first, so chat order matches entry order.
        val eventType = detail["completedTool"]?.toString()
        if (eventType != null) {
            if (pendingStreamingText != null) {
                result.add(ChatContent.AssistantText(pendingStreamingText!!))
                pendingStreamingText = null
            }
            val description = detail["output"]?.toString() ?: ""
            // Input that is not a map becomes null instead of failing.
            val input = detail["input"] as? Map<String, Any>
            val imageUrls = parseImageUrls(detail["ext"])
            result.add(ChatContent.ToolCompleted(eventType, description, input, imageUrls))
            continue
        }

        // Flags may arrive as Boolean true or as the string "true"; any other value, including
        // absence, counts as false.
        val isStreaming = detail["assistantStream"].let { it == true || it == "true" }
        val streamingText = detail["assistantText"]?.toString()?.trim()
        if (isStreaming && !streamingText.isNullOrEmpty()) {
            // Without replaceAssistantText the raw, untrimmed text is appended to the pending
            // text, so spaces between chunks survive; for example, "Hel" plus " lo" gives "Hel
            // lo". With the flag set, the trimmed text replaces the pending text.
            val isDelta = detail["replaceAssistantText"].let { it == true || it == "true" }.not()
            pendingStreamingText = if (isDelta) {
                (pendingStreamingText ?: "") + detail["assistantText"].toString()
            } else streamingText
        }
    }

    // Flush the text still pending after the last entry.
    pendingStreamingText?.let { result.add(ChatContent.AssistantText(it)) }
    return result
}

/**
 * Returns the trimmed text after the first <tag>, up to the next </tag>, or to the end of the
 * string when the tag is never closed; returns null when the open tag is absent. For example,
 * "a<x> hi </x>" with tag x gives "hi".
 */
private fun extractTagContent(content: String, tag: String): String? {
    val openTag = "<$tag>"
    val closeTag = "</$tag>"
    val openIndex = content.indexOf(openTag)
    if (openIndex == -1) return null
    val contentStart = openIndex + openTag.length
    val closeIndex = content.indexOf(closeTag, contentStart)
    if (closeIndex == -1) return content.substring(contentStart).trim()
    if (closeIndex <= openIndex) return null
    return content.substring(contentStart, closeIndex).trim()
}

private fun parseImageUrls(ext: Any?): List<String> {
    // An ext that is not a map, or an imageUrls value that is not a list, yields an empty list;
    // null and blank entries are dropped.
    val map = ext as? Map<*, *> ?: return emptyList()
    val imageUrls = map["imageUrls"] as? List<*> ?: return emptyList()
    return imageUrls.mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
}

private fun parseTaskSummary(content: String): SpawnResult? {
    // Text that contains none of the four markers is not treated as a task summary.
    if (!content.contains("<task_result>")
        && !content.contains("<tool_trace>")
        && !content.contains("task_id:")
        && !content.contains("status:")
    ) return null

    val taskResult = extractTagContent(content, "task_result")
    val toolTraceJson = extractTagContent(content, "tool_trace")

    val traceEntries = mutableListOf<TraceEntry>()
    if (toolTraceJson != null) {
        // A JSON error stops the loop but keeps the entries already collected; the rest of the
        // summary is still parsed.
        try {
            val array = JSONArray(toolTraceJson)
            for (i in 0 until array.length()) {
                // Elements that are not objects, and entries without a name, are skipped.
                val obj = array.optJSONObject(i) ?: continue
                val name = obj.optString("name", "")
                if (name.isEmpty()) continue
                val inputObj = if (obj.has("input")) obj.optJSONObject("input") else null
                // Input is pretty-printed with a two-space indent; missing or non-object input
                // stays null.
                val input = inputObj?.toString(2)
                traceEntries.add(TraceEntry(name, input))
            }
        } catch (_: Exception) {
            // ignore
        }
    }

    // Header lines are read only from the text before the first <tool_trace> and the first
    // <task_result>, so keys inside those sections are ignored.
    val infoPart = content.split("<tool_trace>")[0].split("<task_result>")[0].trim()
    // Finds the first line that starts with prefix and returns the trimmed remainder, or null when
    // no line matches or the remainder is empty.
    fun List<String>.rawValueAfter(prefix: String): String? =
        firstOrNull { it.startsWith(prefix) }
            ?.removePrefix(prefix)
            ?.trim()
            ?.takeIf(String::isNotEmpty)
    val summaryLines = infoPart.lines().map { it.trim() }.filter(String::isNotEmpty)
    // Each prefix includes a trailing space, so a line such as "task_id:abc" does not match.
    val taskId = summaryLines.rawValueAfter("task_id: ")
    val status = summaryLines.rawValueAfter("status: ")

    val toolChainLine = summaryLines.rawValueAfter("tool_chain: ").orEmpty()
    val toolChain = if (toolChainLine.isNotEmpty()) {
        // For example, "read -> grep -> edit" gives [read, grep, edit].
        toolChainLine.split(" -> ").map { it.trim() }.filter { it.isNotEmpty() }
    } else emptyList()

    return SpawnResult(
        taskId = taskId,
        status = status,
        toolChain = toolChain,
        toolTrace = traceEntries,
        taskResult = taskResult,
    )
}
