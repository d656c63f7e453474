/*
 * Turns an ordered list of content, reasoning and tool-call inputs into a flat list of chat items,
 * and folds runs of consecutive tool calls into single aggregate group items. compactInputs walks
 * the inputs once and buffers tool calls in toolCalls. Whenever a run breaks, buildMessage turns
 * the buffer into one group. Images carried by tool calls are pulled out and placed after their
 * group. buildMessage records which call each child came from and applies the optional compact
 * function.
 */
package unnamed

import java.util.IdentityHashMap

object ContentCompactor {

    /**
     * Maps tool names to a group key, and consecutive buffered calls stay in one aggregate only
     * while their keys are equal. Names absent from the map all look up as null, so a run of
     * unmapped tools also merges.
     */
    private val TOOL_GROUPS = mapOf(
        "list" to "file",
        "read" to "file",
        "write" to "file",
        "edit" to "file",
        "glob" to "file",
        "grep" to "file",
        "apply_patch" to "file",
        "replace_all" to "file",
        "web_search" to "web_browser",
        "web_fetch" to "web_browser",
        "browser_open" to "web_browser",
        "browser_navigate" to "web_browser",
        "browser_snapshot" to "web_browser",
        "browser_click" to "web_browser",
        "browser_type" to "web_browser",
        "browser_fill" to "web_browser",
        "browser_press" to "web_browser",
        "image_generate" to "media",
        "image_edit" to "media",
        "see_image" to "media",
        "video_generate_submit" to "media",
        "video_generate_status" to "media",
        "product_supplier_search" to "product_data",
        "local_data_import" to "product_data",
        "local_data_query" to "product_data",
        "skill" to "extension",
        "install_skill" to "extension",
        "skill_tool" to "extension",
        "plugin" to "extension",
        "mcp_call" to "extension",
        "memory_search" to "memory_context",
        "memory_get" to "memory_context",
        "memory_dream" to "memory_context",
        "session_recall" to "memory_context",
        "memory_flush" to "memory_context",
        "compaction" to "memory_context",
        "context_compact" to "memory_context",
        "reflection" to "memory_context",
        "max_turns_reached" to "memory_context",
        "task_create" to "task",
        "task_update" to "task",
        "task_get" to "task",
        "task_list" to "task",
        "todowrite" to "task",
        "todoread" to "task",
    )

    sealed class ContentItem {

        data class Content(
            val items: List<ChatItem2>,
        ) : ContentItem()

        data class Reasoning(
            val items: List<ChatItem2>,
        ) : ContentItem()

        // One tool call. An empty stableId makes the group's key fall back to the name, and
        // finished decides which call counts as still running.
        data class Tool(
            val name: String,
            val args: Map<String, Any>?,
            val items: List<ChatItem2>,
            val stableId: String = "",
            val finished: Boolean = false,
            val interrupted: Boolean = false,
            val artifactPaths: List<String> = emptyList(),
            val supplierCount: Int? = null,
        ) : ContentItem()
    }

    fun compactInputs(
        inputs: List<ContentItem>,
        roundStreaming: Boolean,
        compact: ((List<ChatItem2>) -> List<ChatItem2>)? = null,
        groups: Map<String, String> = TOOL_GROUPS,
    ): List<ChatItem2> {
        val result = mutableListOf<ChatItem2>()
        val toolCalls = mutableListOf<ContentItem.Tool>()

        // Emits the buffered run as one aggregate and empties the buffer. It returns early when
        // the buffer is empty, which is what lets buildMessage call first() and last() on calls.
        // Passing last = true keeps the group from being marked running.
        fun flush(last: Boolean = false) {
            if (toolCalls.isEmpty()) return
            result.add(
                buildMessage(
                    compact = compact,
                    roundStreaming = roundStreaming,
                    groups = groups,
                    calls = toolCalls,
                    isLast = last,
                )
            )
            toolCalls.clear()
        }

        for (input in inputs) {
            when (input) {
                is ContentItem.Content -> {
                    flush(last = true)
                    // While the round streams, an empty content block becomes a HiddenItem
                    // placeholder instead of vanishing.
                    if (input.items.isEmpty() && roundStreaming) {
                        result.add(HiddenItem())
                    } else {
                        result.addAll(input.items)
                    }
                }

                is ContentItem.Reasoning -> {
                    flush()
                    result.addAll(input.items)
                }

                is ContentItem.Tool -> {
                    if (ToolNameFilter.isAllowedTool(input.name)) {
                        val prev = toolCalls.lastOrNull()
                        // read followed by grep shares the file key and stays in one group, while
                        // read followed by web_search changes key and flushes first.
                        if (prev != null && groups[prev.name] != groups[input.name]) {
                            flush()
                        }
                        toolCalls.add(input)
                    } else {
                        // A tool that fails the filter breaks any run and adds its non-image items
                        // loose.
                        flush()
                        result.addAll(input.items.filter { it !is ImageListItem })
                    }

                    // Images from any tool call are moved out of the group. For a buffered call,
                    // the flush emits the group including this call, and the images follow it.
                    val imgs = input.items.filterIsInstance<ImageListItem>()
                    if (imgs.isNotEmpty()) {
                        flush(last = true)
                        result.addAll(imgs)
                    }
                }
            }
        }

        // The trailing run flushes with last = false, so it can still show as running.
        flush()

        return result
    }

    private fun buildMessage(
        compact: ((List<ChatItem2>) -> List<ChatItem2>)?,
        roundStreaming: Boolean,
        groups: Map<String, String>,
        calls: List<ContentItem.Tool>,
        isLast: Boolean,
    ): ToolAggregateGroupItem {
        // Keyed by identity, so equal but distinct items stay separate. Children that compact
        // returns as new instances get a null call index.
        val itemToCallIndex = IdentityHashMap<ChatItem2, Int>()
        val rawChildren = mutableListOf<ChatItem2>()
        calls.forEachIndexed { callIndex, call ->
            call.items
                .filter { it !is ImageListItem }
                .forEach { child ->
                    itemToCallIndex[child] = callIndex
                    rawChildren.add(child)
                }
        }

        val children = compact?.invoke(rawChildren) ?: rawChildren

        // The last unfinished call is the one still running
        val activeChildren = if (roundStreaming && !isLast) {
            // When every call is finished this is null and the group is not running. An unfinished
            // call with only image items yields an empty list, which still counts as running and
            // leaves activeDetailIndex at -1.
            calls.lastOrNull { !it.finished }
                ?.items
                ?.filter { it !is ImageListItem }
        } else {
            null
        }

        // Example with no compact function while streaming: A (finished, item a1) and B
        // (unfinished, items b1, b2) give children [a1, b1, b2], activeDetailIndex 1 and
        // detailCallIndexes [0, 1, 1].
        return ToolAggregateGroupItem(
            toolItems = children,
            toolNames = calls.map { it.name },
            lastToolArgs = calls.last().args,
            running = activeChildren != null,
            stableKey = calls.first().stableId.ifEmpty { calls.first().name },
            calls = calls.map { call ->
                ProcessToolCall(
                    id = call.stableId,
                    name = call.name,
                    args = call.args,
                    finished = call.finished,
                    interrupted = call.interrupted,
                    artifactPaths = call.artifactPaths,
                    supplierCount = call.supplierCount,
                )
            },
            special = groups.containsKey(calls.first().name),
            activeDetailIndex = children.indexOfFirst { it === activeChildren?.firstOrNull() },
            detailCallIndexes = children.map { itemToCallIndex[it] },
        )
    }

    /**
     * Reads only the built-in table, never a custom groups map passed to compactInputs.
     */
    fun groupForTool(toolName: String): String? = TOOL_GROUPS[toolName]
}
