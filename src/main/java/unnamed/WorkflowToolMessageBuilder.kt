/*
 * Turns workflow tool steps from chat tool groups into timeline items. collectWorkflowRuns scans
 * each group's workflow steps and feeds progress details and results into a per-toolCallId
 * comparison that keeps one winning run map. buildToolGroupItems and collectWorkflowContentSlots
 * both start from those winners. For each run, buildToolGroupItems merges its contentSlots over
 * the caller's slots, renders its emitted content in sequence order inside a ToolCallItem, then
 * appends summary, status and failure-hint markdown, all parsed by MarkdownItemParser.
 */
package unnamed

import com.galnetra.work.aichat.components.markdown.items.slot.SlotItem
import com.galnetra.work.aichat.model.DisplayItem
import com.galnetra.work.aichat.model.ToolBlockStep
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.alibaba.fastjson.JSONObject

/**
 * Build workflow tool runs into UI [ChatItem2] items using the markdown parser.
 *
 * This works by:
 * - collecting the latest execution snapshot per workflow toolCallId
 * - extracting `contentSlots` and rendering them into protocol slot markdown
 * - rendering each workflow block's `emittedContent` ordered by its `sequence`
 * - appending the workflow summary and status lines to the conversation timeline
 */
object WorkflowToolMessageBuilder {

    /**
     * Build list of [ChatItem2] models which represent the parsed [text].
     */
    private fun toContentItems(
        slots: Map<String, SlotItem>,
        images: Map<String, String>,
        linkType: RcLinkType,
        workspaceRoot: String?,
        text: String,
        animate: Boolean = false,
    ): List<ChatItem2> = MarkdownItemParser.parseMarkdown(
        markdown = text,
        isStreaming = animate,
        contentSlots = slots,
        imageArtifactUrls = images,
        linkType = linkType,
        workspaceRoot = workspaceRoot,
    )

    /**
     * Collect the `contentSlots` of the latest run of every workflow tool call.
     */
    fun collectWorkflowContentSlots(groups: List<DisplayItem.ToolGroup>): List<Pair<String, SlotItem>> =
        collectWorkflowRuns(groups).values.flatMap { run ->
            SourcingResponseParser.collectContentSlots(JSONObject(mapOf("contentSlots" to run["contentSlots"])))
        }

    /**
     * Build timeline items for workflow groups: a tool call item per workflow run plus
     * summary and status content.
     */
    fun buildToolGroupItems(
        groups: List<DisplayItem.ToolGroup>,
        slots: Map<String, SlotItem>,
        images: Map<String, String>,
        linkType: RcLinkType,
        workspaceRoot: String?,
    ): List<ChatItem2> {
        val out = mutableListOf<ChatItem2>()
        val runs = collectWorkflowRuns(groups)
        // Runs come in LinkedHashMap order, so items follow the order in which each toolCallId was
        // first seen, even if a later snapshot replaced it.
        runs.forEach { (toolCallId, runCandidate) ->
            val workflowDisplayName = (runCandidate["workflowDisplayName"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
                ?: (runCandidate["workflowId"] as? String)
                ?: "Workflow"
            // A missing state counts as running, which also animates the body and keeps the tool
            // item expanded.
            val state = (runCandidate["state"] as? String) ?: "running"
            val toolFailures = (runCandidate["toolFailures"] as? Map<*, *>)
            // The count may arrive as a number or a numeric string because it is parsed through
            // toString; a missing or non-numeric count becomes 0.
            val failureCount = toolFailures?.get("count")?.toString()?.toIntOrNull() ?: 0
            // Only a completed run with zero failures is treated as finished: it gets the
            // executionEnded completion text and no status line. For example, completed with count
            // 2 gives false here, and the status line then reads completedWithToolFailures.
            val waitingForInput = state == "completed" && failureCount == 0

            // This is a copy, so one run's slots override the caller's for that run only and never
            // leak into other runs or the shared map.
            val mergedSlots = slots.toMutableMap()
            SourcingResponseParser.collectContentSlots(
                JSONObject(mapOf("contentSlots" to runCandidate["contentSlots"]))
            ).forEach { mergedSlots[it.first] = it.second }

            val emitted = (runCandidate["emittedContent"] as? List<*>).orEmpty()
                .mapNotNull { it as? Map<*, *> }

            // Entries without a parseable sequence use their list index as the sort key, and ties
            // keep list order. Sequences [5, none, 0] give keys 5, 1, 0, so the order becomes
            // index 2, then 1, then 0.
            val normalizedLogItems = emitted
                .withIndex()
                .sortedWith { a, b ->
                    val aSeq =
                        (a.value["sequence"]?.toString()?.toIntOrNull()) ?: a.index
                    val bSeq =
                        (b.value["sequence"]?.toString()?.toIntOrNull()) ?: b.index
                    aSeq.compareTo(bSeq)
                }

            val body = normalizedLogItems.flatMap {
                val content = it.value["content"] as? String ?: ""
                // Aside blocks are handled before parsing, and only running workflows render as
                // streaming.
                toContentItems(mergedSlots, images, linkType, workspaceRoot, stripAside(content), animate = state == "running")
            }
            out += ToolCallItem(
                callId = toolCallId,
                name = workflowDisplayName,
                completion = if (waitingForInput) WorkflowStatusText.localizeStatus("executionEnded") else null,
                defaultExpanded = (state != "completed"),
                output = body,
            )

            val summary = (runCandidate["summary"] as? String)?.trim().orEmpty()
            if (summary.isNotEmpty()) {
                out += toContentItems(mergedSlots, images, linkType, workspaceRoot, summary)
            }
            if (!waitingForInput) {
                val effectiveStatus = if (state == "completed" && failureCount > 0) {
                    "completedWithToolFailures"
                } else {
                    state
                }
                // Any failure or failed state shows the warning sign, running shows the gear, and
                // other states such as paused show the hourglass.
                val emoji = when {
                    failureCount > 0 || state == "failed" -> "\u26a0\ufe0f"
                    state == "running" -> "\u2699\ufe0f"
                    else -> "\u23f3"
                }
                val statusLine = "$emoji $workflowDisplayName \u00b7 ${WorkflowStatusText.localizeStatus(effectiveStatus)}"
                out += toContentItems(mergedSlots, images, linkType, workspaceRoot, statusLine)
            }
            // The generic failure hint appears only when the run has no summary to explain the
            // failure.
            if (state == "failed" && summary.isEmpty()) {
                out += toContentItems(mergedSlots, images, linkType, workspaceRoot, WorkflowStatusText.localizeStatus("executionFailedHint"))
            }
        }
        return out
    }

    /**
     * Collect the latest workflow run per toolCallId, preferring higher revision, then
     * result over progress, then newer timestamp.
     */
    fun collectWorkflowRuns(groups: List<DisplayItem.ToolGroup>): Map<String, Map<*, *>> {
        val latest = LinkedHashMap<String, Snapshot>()

        fun put(toolCallId: String, runAny: Any?, priority: Int, ts: Long) {
            val run = runAny as? Map<*, *> ?: return
            // Runs without a string executionId are never recorded, so a run with no executionId
            // in any snapshot yields no item.
            if (run["executionId"] !is String) return

            // A missing or non-numeric revision counts as 0.
            val revision = (run["revision"]?.toString()?.toLongOrNull() ?: 0L)
            val candidate = Snapshot(run = run, revision = revision, priority = priority, ts = ts)
            val previous = latest[toolCallId]
            if (previous == null) {
                latest[toolCallId] = candidate
                return
            }
            // The comparison is lexicographic: revision first, then priority (result 2 over
            // progress 1), then timestamp. Revision 4 progress beats revision 3 result, while at
            // equal revision the result wins. Only a strictly greater candidate replaces, so an
            // exact tie keeps the earlier snapshot.
            val cmp = compareBy<Snapshot>(
                { it.revision },
                { it.priority },
                { it.ts },
            ).compare(candidate, previous)
            if (cmp > 0) {
                latest[toolCallId] = candidate
            }
        }

        groups.forEach { group ->
            val toolSteps = group.steps.filterIsInstance<ToolBlockStep.Tool>()
            for (toolStep in toolSteps) {
                // A step counts as a workflow if either its call name or its result's toolName
                // matches.
                val isWorkflow = toolStep.call.name in setOf("workflow", "workflow_run") || toolStep.result?.toolName in setOf("workflow", "workflow_run")
                if (!isWorkflow) continue

                val progress = group.leader.toolProgress?.get(toolStep.call.id).orEmpty()
                progress.forEach { p -> put(toolStep.call.id, p.detail?.get("workflowRun"), 1, p.ts) }
                toolStep.result?.let { put(toolStep.call.id, it.ext?.get("workflowRun"), 2, it.ts) }
            }
        }

        val out = LinkedHashMap<String, Map<*, *>>(latest.size)
        latest.forEach { (toolCallId, snapshot) -> out[toolCallId] = snapshot.run }
        return out
    }

    data class Snapshot(
        val run: Map<*, *>,
        val revision: Long,
        val priority: Int,
        val ts: Long,
    )

    /**
     * If the whole trimmed body is a single aside block, its inner text is kept, so
     * "<aside>Note</aside>" becomes "Note". Otherwise every aside block and its content is removed
     * non-greedily from the untrimmed body, so "a <aside>x</aside> b" becomes "a  b".
     */
    fun stripAside(body: String): String {
        val trimmed = body.trim()
        if (trimmed.startsWith("<aside>") && trimmed.endsWith("</aside>") &&
            trimmed.indexOf("</aside>") == trimmed.lastIndexOf("</aside>")
        ) {
            return trimmed.substringAfter("<aside>").substringBefore("</aside>")
        }
        return body.replace(Regex("<aside>[\\s\\S]*?</aside>"), "")
    }
}
