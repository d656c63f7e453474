package unnamed

import com.galnetra.work.aichat.model.DisplayItem
import com.galnetra.work.aichat.model.ToolBlockStep
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Role
import com.galnetra.work.sdk.aichat.model.ToolCallSpec
import com.galnetra.work.sdk.aichat.model.ToolProgressEntry

/**
 * Builds chat display items from raw ChatMessages.
 *
 * Grouping algorithm:
 * 1. Assistant with tool calls → collect its tool results, adjacent reasoning and text → group
 * 2. Assistant with text + pending tool results (same iterationId) → group those results
 * 3. Other assistant messages → AIContent
 * 4. Tool results not referenced by any assistant tool call → ToolGroup
 */
internal object ChatDisplayBuilder {

    /**
     * Build display items from a flat list of [ChatMessage]s.
     *
     * If an assistant message carries workflow [ToolProgressEntry]s in `toolProgress`
     * for tool calls it does not list, a synthetic [ToolCallSpec] is added to a copy
     * of the assistant message, so those calls take part in the normal grouping.
     */
    fun buildDisplayItems(messages: List<ChatMessage>, sessionStreaming: Boolean = false): List<DisplayItem> {
        // Returns before any streaming placeholder can be added, so an empty list yields nothing
        // even while the session streams.
        if (messages.isEmpty()) return emptyList()

        // ── Phase 0: synthesize pending ToolCallSpecs from toolProgress ──
        val enriched = messages.map { msg ->
            if (msg.role != Role.ASSISTANT) return@map msg
            val calls = msg.toolCalls.orEmpty()
            val resultIds = calls.mapTo(LinkedHashSet()) { it.id }
            val progress = msg.toolProgress.orEmpty()
            // Only call ids missing from toolCalls are synthesized, and only when their progress
            // has a workflow entry whose detail holds a "workflowRun" map; the last such entry's
            // tool name becomes the call name. Synthetic calls are appended after the existing
            // ones.
            val synthetic = progress.mapNotNull { (callId, entries) ->
                if (callId in resultIds) return@mapNotNull null
                val sub = entries.lastOrNull {
                    it.toolName in setOf("workflow", "workflow_run") &&
                        it.detail?.get("workflowRun") is Map<*, *>
                } ?: return@mapNotNull null
                ToolCallSpec(id = callId, name = sub.toolName)
            }
            if (synthetic.isEmpty()) msg
            else msg.copy(toolCalls = calls + synthetic)
        }

        // ── Phase 1: drop cancelled tool results superseded by another result for the same call ──
        val foldResult = removeSupersededToolResults(enriched)

        // ── Phase 1.5: filter system events ──
        val filtered = foldResult.filter { !isSystemEvent(it) }

        // ── Phase 1.6: merge successive assistant text runs ──
        val mergedRuns = ChatDisplayMapper.mergeAssistantRuns(filtered)

        val messages2 = mergedRuns

        // ── Phase 2: pre-scan metadata ──
        val toolResultsByCallId = indexToolResults(messages2)
        // iterationIds that have tool results — used by hasPendingToolResult
        val iterationHasTool = collectToolIterationIds(messages2)
        // Index ALL tool call IDs referenced by assistant messages — used to decide
        // which tool results are shown as standalone groups.
        val toolCallIds = collectToolCallIds(messages2)

        // ── Phase 3: single-pass grouping ──
        val consumedIndices = mutableSetOf<Int>()
        val result = mutableListOf<DisplayItem>()
        var i = 0

        while (i < messages2.size) {
            // Group builders consume indices ahead of i (results, trailing text) and behind it
            // (reasoning), so those are skipped here.
            if (i in consumedIndices) { i++; continue }
            val msg = messages2[i]

            when {
                msg.role == Role.USER -> {
                    result.add(DisplayItem.UserMessage(msg)); i++
                }

                // Leading reasoning display segment: group with upcoming tool calls
                msg.role == Role.ASSISTANT && msg.isReasoningDisplaySegment -> {
                    val toolCallIdx = findNextToolCallIndex(messages2, i, consumedIndices)
                    if (toolCallIdx != null) {
                        result.add(buildAssistantToolGroup(
                            messages2, toolCallIdx, toolResultsByCallId, consumedIndices))
                        // Resumes at i, not i + 1: when the backward scan from toolCallIdx stops
                        // before reaching i (for example at a tool message in between), i is still
                        // unconsumed and is examined again on the next pass.
                        i = skipConsumed(i, messages2.size, consumedIndices)
                    } else {
                        // No upcoming tool calls — fall back to AIContent
                        result.add(DisplayItem.AIContent(msg, msg.streaming))
                        consumedIndices.add(i); i++
                    }
                }

                // A call with no result at all gives a null index, and null is never in
                // consumedIndices, so an assistant whose calls are still unanswered still opens a
                // group here.
                msg.role == Role.ASSISTANT
                    && !msg.toolCalls.isNullOrEmpty()
                    && msg.toolCalls.orEmpty().any { toolResultsByCallId[it.id] !in consumedIndices } -> {
                    result.add(buildAssistantToolGroup(
                        messages2, i, toolResultsByCallId, consumedIndices))
                    i = skipConsumed(i + 1, messages2.size, consumedIndices)
                }

                msg.role == Role.ASSISTANT
                    && hasPendingToolResult(msg, i, messages2, iterationHasTool, consumedIndices) -> {
                    result.add(buildLeaderToolGroup(
                        messages2, i, consumedIndices))
                    i = skipConsumed(i + 1, messages2.size, consumedIndices)
                }

                msg.role == Role.ASSISTANT -> {
                    result.add(DisplayItem.AIContent(msg, msg.streaming))
                    consumedIndices.add(i); i++
                }

                // A tool result whose call id is listed by some assistant gets no item here even
                // when no group consumed it; only results with a blank or unknown call id become a
                // standalone ToolGroup.
                msg.role == Role.TOOL -> {
                    // Tool results referenced by an assistant tool call belong to that
                    // assistant's group; only the others get a standalone ToolGroup.
                    val callId = msg.toolCallId
                    if (callId.isNullOrBlank() || callId !in toolCallIds) {
                        result.add(buildOrphanToolGroup(msg, messages2))
                        consumedIndices.add(i)
                    }
                    i++
                }

                else -> {
                    result.add(DisplayItem.AIContent(msg, false)); consumedIndices.add(i); i++
                }
            }
        }

        if (sessionStreaming) {
            // Find the last displayable assistant item (AIContent) and the last user message
            val lastAssistantIdx = result.indexOfLast { it is DisplayItem.AIContent }
            val lastUserIdx = result.indexOfLast { it is DisplayItem.UserMessage }

            // If assistant content follows the last user message, mark it as streaming
            if (lastAssistantIdx >= 0 && lastAssistantIdx > lastUserIdx) {
                val lastAi = result[lastAssistantIdx] as DisplayItem.AIContent
                // Reasoning segments are never promoted to streaming.
                if (!lastAi.streaming && !lastAi.msg.isReasoningDisplaySegment) {
                    result[lastAssistantIdx] = lastAi.copy(streaming = true)
                }
            } else if (result.any { it is DisplayItem.UserMessage }) {
                // User message exists but no assistant content yet — show streaming placeholder.
                // The placeholder takes the agentId of the last user message.
                val streamingId = "streaming-dots-placeholder"
                val convId = messages2.lastOrNull()?.conversationId ?: ""
                // lastUserIdx is valid here because the branch requires a UserMessage in result.
                val parentAgentId = (result[lastUserIdx] as DisplayItem.UserMessage).msg.agentId
                val placeholder = ChatMessage(
                    id = streamingId,
                    conversationId = convId,
                    role = Role.ASSISTANT,
                    content = "",
                    streaming = true,
                    agentId = parentAgentId,
                    ts = System.currentTimeMillis(),
                )
                result.add(DisplayItem.AIContent(placeholder, streaming = true))
            }
        }

        return result
    }

    /**
     * Drop cancelled tool results for a toolCallId that also has a result
     * which is not cancelled.
     */
    fun removeSupersededToolResults(messages: List<ChatMessage>): List<ChatMessage> {
        val resultsByCallId = LinkedHashMap<String, MutableList<ChatMessage>>()
        for (msg in messages) {
            if (msg.role == Role.TOOL) {
                val callId = msg.toolCallId ?: continue
                resultsByCallId.getOrPut(callId) { mutableListOf() }.add(msg)
            }
        }
        val supersededIds = LinkedHashSet<String>()
        for ((_, results) in resultsByCallId) {
            // Cancelled results are dropped only when the same call also has a result that is not
            // cancelled; if every result of a call is cancelled, all of them stay.
            if (results.size > 1 && results.any { !isCancelled(it) }) {
                for (res in results) {
                    if (isCancelled(res)) supersededIds.add(res.id)
                }
            }
        }
        if (supersededIds.isEmpty()) return messages
        return messages.filter { it.id !in supersededIds }
    }

    /** Check if a message is a cancelled tool result. */
    fun isCancelled(msg: ChatMessage): Boolean {
        // Without metadata only the trimmed content decides; with metadata, is_cancelled may be
        // the Boolean true or the string "true", and the content check still applies. The match on
        // "Cancelled" is case-sensitive.
        val meta = msg.metadata ?: return "Cancelled" == msg.content.trim()
        return meta["is_cancelled"].let { it == true || it == "true" }
            || "Cancelled" == msg.content.trim()
    }

    /** Skip consumed indices forward from `start`. */
    fun skipConsumed(start: Int, size: Int, consumed: Set<Int>): Int {
        var idx = start
        // Returns size when every index from start onward is consumed, which ends the main loop.
        while (idx < size && idx in consumed) idx++
        return idx
    }

    /** Look up a ToolCallSpec by toolCallId across all messages. */
    fun findToolCallSpec(messages: List<ChatMessage>, toolCallId: String?): ToolCallSpec? {
        // Returns the first matching spec in list order.
        if (toolCallId.isNullOrBlank()) return null
        for (msg in messages) {
            if (msg.role == Role.ASSISTANT) {
                val spec = msg.toolCalls?.firstOrNull { it.id == toolCallId }
                if (spec != null) return spec
            }
        }
        return null
    }

    /** Find the index of the tool result for a given toolCallId. */
    fun findToolResultIndex(
        messages: List<ChatMessage>,
        leaderIdx: Int,
        toolCallId: String,
        toolResultsByCallId: Map<String, Int>,
        consumedIndices: Set<Int>,
    ): Int {
        // Prefer sequential proximity: scan forward from leader for matching tool result
        for (i in (leaderIdx + 1) until messages.size) {
            val m = messages[i]
            if (m.role == Role.TOOL && m.toolCallId == toolCallId && i !in consumedIndices) return i
            if (m.role == Role.USER) break
        }
        // Fallback: global index (may cross turn boundaries)
        val idx = toolResultsByCallId[toolCallId]
        if (idx != null && idx !in consumedIndices) return idx
        return -1
    }

    /** Scan forward from `start` to find the next assistant message with tool calls. */
    fun findNextToolCallIndex(
        messages: List<ChatMessage>,
        start: Int,
        consumedIndices: Set<Int>,
    ): Int? {
        var k = start + 1
        while (k < messages.size) {
            if (k in consumedIndices) { k++; continue }
            val m = messages[k]
            // Stops at a user message, a completed text reply, or assistant text other than
            // "Thinking...", so reasoning is only attached to tool calls of the same stretch; tool
            // messages and placeholder text are passed over.
            if (m.role == Role.USER) return null
            if (m.isReasoningDisplaySegment) { k++; continue }
            if (isCompletedTextReply(m)) return null
            if (m.role == Role.ASSISTANT && !m.toolCalls.isNullOrEmpty()) return k
            if (m.role == Role.ASSISTANT && m.toolCalls.isNullOrEmpty()
                && m.content.isNotBlank() && m.content != "Thinking...") return null
            k++
        }
        return null
    }

    /** Scan forward from `idx` for a pending tool result belonging to this assistant
     *  message's iteration. */
    fun hasPendingToolResult(
        msg: ChatMessage, idx: Int, messages: List<ChatMessage>,
        iterationHasTool: Set<String>, consumedIndices: Set<Int>,
    ): Boolean {
        // A completed text reply is final, so it never leads a group of pending results.
        if (isCompletedTextReply(msg)) return false
        val iterationId = msg.iterationId ?: return false
        // Only scan if this iteration actually has tool results
        if (iterationId !in iterationHasTool) return false
        // Forward scan: tool results that come AFTER this message
        val endIdx = messages.size
        for (k in (idx + 1) until endIdx) {
            val next = messages[k]
            if (next.role == Role.USER) break
            if (next.isReasoningDisplaySegment) continue
            if (next.role == Role.TOOL && next.iterationId == iterationId
                && k !in consumedIndices) {
                return true
            }
        }
        return false
    }

    /** Build collection of iterationIds that have at least one tool result. */
    fun collectToolIterationIds(messages: List<ChatMessage>): Set<String> {
        val result = mutableSetOf<String>()
        for (msg in messages) {
            val iterId = msg.iterationId
            // Results with a null or empty iterationId are not recorded, so they never make an
            // assistant a pending-result leader.
            if (msg.role == Role.TOOL && !iterId.isNullOrEmpty()) {
                result.add(iterId)
            }
        }
        return result
    }

    /** Build index: toolCallId → message index for O(1) lookup. */
    fun indexToolResults(messages: List<ChatMessage>): Map<String, Int> {
        val map = mutableMapOf<String, Int>()
        for (i in messages.indices) {
            val m = messages[i]
            if (m.role == Role.TOOL) {
                val callId = m.toolCallId
                // First occurrence wins; a later duplicate result for the same call id is not
                // indexed.
                if (callId != null && callId !in map) {
                    map[callId] = i
                }
            }
        }
        return map
    }

    /** Collect all tool call IDs referenced by assistant messages. */
    fun collectToolCallIds(messages: List<ChatMessage>): Set<String> {
        return messages
            .filter { it.role == Role.ASSISTANT }
            .flatMap { it.toolCalls ?: emptyList() }
            .mapTo(mutableSetOf()) { it.id }
    }

    /**
     * Build ToolGroup starting from a tool-calling assistant.
     * Also collects preceding reasoning and following text messages
     * from the same iteration into the same group.
     */
    fun buildAssistantToolGroup(
        messages: List<ChatMessage>,
        leaderIdx: Int,
        toolResultsByCallId: Map<String, Int>,
        consumedIndices: MutableSet<Int>,
    ): DisplayItem.ToolGroup {
        val leader = messages[leaderIdx]
        val messageId = leader.messageId ?: leader.uniqueId ?: leader.id
        val iterationId = leader.iterationId
        val steps = mutableListOf<ToolBlockStep>()
        val allMessages = mutableListOf<ChatMessage>()
        val mergedToolProgress = leader.toolProgress.orEmpty().toMutableMap()
        var sawRunningTool = false

        // The leader's own progress is the starting map, so this only merges progress from later
        // messages of the run.
        fun addPreviousProgress(message: ChatMessage) {
            val progress = message.toolProgress ?: return
            progress.forEach { (callId, entries) ->
                val previous = mergedToolProgress[callId] ?: emptyList()
                // Keeps whichever entry list for a call id is longer; on equal length the one with
                // the later last ts wins, with a missing ts counted as 0. Example: 2 entries
                // ending at ts 100 are not replaced by 2 ending at ts 90, but are replaced by any
                // 3 entries.
                val shouldReplace =
                    entries.size > previous.size ||
                        (entries.size == previous.size &&
                            (entries.lastOrNull()?.ts ?: 0L) > (previous.lastOrNull()?.ts ?: 0L))
                if (shouldReplace) mergedToolProgress[callId] = entries
            }
        }

        fun addContentIfPresent(message: ChatMessage) {
            val content = message.content
            if (content.isNotBlank() && content != "Thinking...") {
                steps.add(ToolBlockStep.Content(content, sourceKey = message.id))
            }
        }

        consumedIndices.add(leaderIdx)

        // 1. Scan backward: collect ALL consecutive reasoning-display segments
        //    before this message into the group, plus a preceding text message
        //    of the same turn
        val precedingSteps = mutableListOf<ToolBlockStep>()
        var prevI = leaderIdx - 1
        // Walks backward over every consecutive reasoning segment and then takes at most one text
        // message of the same turn; the walk ends at the first consumed index or the first message
        // of any other kind.
        while (prevI >= 0 && prevI !in consumedIndices) {
            val prev = messages[prevI]
            if (prev.isReasoningDisplaySegment) {
                // Inserting at 0 keeps the collected steps in chronological order although the
                // walk runs backward.
                precedingSteps.add(0, ToolBlockStep.Reasoning(prev))
                consumedIndices.add(prevI)
                prevI--
                continue
            }
            if (prev.role == Role.ASSISTANT
                && prev.toolCalls.isNullOrEmpty()
                && !isCompletedTextReply(prev)
                && belongsToLeader(prev, messageId, iterationId)
                && prev.content.isNotBlank() && prev.content != "Thinking...") {
                precedingSteps.add(0, ToolBlockStep.Content(prev.content, sourceKey = prev.id))
                allMessages.add(0, prev)
                consumedIndices.add(prevI)
            }
            break
        }
        steps.addAll(precedingSteps)

        // 2. Forward scan: collect assistant + tool messages that belong to the
        // same iteration. Do not cross arbitrary intermediate assistant text.
        var j = leaderIdx
        while (j < messages.size) {
            val next = messages[j]
            if (next.isReasoningDisplaySegment) {
                steps.add(ToolBlockStep.Reasoning(next))
                consumedIndices.add(j)
                j++
                continue
            }
            if (next.role != Role.ASSISTANT) break
            val hasToolCalls = !next.toolCalls.isNullOrEmpty()
            // The run ends at the first assistant without tool calls, or at a later tool-calling
            // assistant of another turn; the leader itself is always accepted.
            if (!hasToolCalls || (j != leaderIdx && !belongsToLeader(next, messageId, iterationId))) break
            consumedIndices.add(j)
            allMessages.add(next)
            if (j != leaderIdx) addPreviousProgress(next)
            addContentIfPresent(next)

            // Non-null because hasToolCalls was checked above.
            for (tc in next.toolCalls!!) {
                val trIdx = findToolResultIndex(messages, j, tc.id, toolResultsByCallId, consumedIndices)
                var result: ChatMessage? = null
                if (trIdx >= 0) {
                    consumedIndices.add(trIdx)
                    result = messages[trIdx]
                }
                steps.add(ToolBlockStep.Tool(call = tc, result = result))
                // A call without a result, or with a still-streaming result, keeps the whole group
                // streaming and not complete.
                if (result == null || result.streaming) sawRunningTool = true
            }
            // Skips the run of tool messages right after this assistant, consuming those of the
            // leader's turn even when no call matched them, so they get no step and no standalone
            // group. Already consumed ones are passed over too.
            var k = j + 1
            while (k < messages.size && messages[k].role == Role.TOOL) {
                val trailing = messages[k]
                if (k !in consumedIndices && belongsToLeader(trailing, messageId, iterationId)) {
                    consumedIndices.add(k)
                }
                k++
            }
            j = k
        }

        // 3. Collect subsequent text-only assistant messages (belonging to same turn)
        // 3b. Collect reasoning that follows the tool cluster, except when it is
        // the final completed text reply of the turn.
        if (j < messages.size
            && messages[j].role == Role.ASSISTANT
            && messages[j].isReasoningDisplaySegment
            && j !in consumedIndices
        ) {
            steps.add(ToolBlockStep.Reasoning(messages[j]))
            consumedIndices.add(j)
        } else if (j < messages.size
            && messages[j].role == Role.ASSISTANT
            && !messages[j].isReasoningDisplaySegment
            && messages[j].toolCalls.isNullOrEmpty()
            && j !in consumedIndices
            && !isCompletedTextReply(messages[j])
            && belongsToLeader(messages[j], messageId, iterationId)) {
            // The message is consumed and kept in allMessages even when its content is blank or
            // "Thinking...", in which case no step is added.
            val c = messages[j].content
            if (c.isNotBlank() && c != "Thinking...") {
                steps.add(ToolBlockStep.Content(c, sourceKey = messages[j].id))
            }
            consumedIndices.add(j)
            allMessages.add(messages[j])
        }

        // A null toolProgress on the leader compares unequal to the empty merged map, so such a
        // leader is still copied.
        val leaderWithProgress =
            if (mergedToolProgress == leader.toolProgress) leader else leader.copy(toolProgress = mergedToolProgress)
        return DisplayItem.ToolGroup(
            leader = leaderWithProgress, steps = steps,
            pending = sawRunningTool,
            finished = !sawRunningTool && !leaderWithProgress.streaming,
            reasoningMessages = allMessages,
        )
    }

    /**
     * Build ToolGroup for an assistant with pending tool results but no own tool calls.
     * Scans forward up to the next user message to collect tool results of the same
     * iteration and reasoning segments.
     */
    fun buildLeaderToolGroup(
        messages: List<ChatMessage>,
        leaderIdx: Int,
        consumedIndices: MutableSet<Int>,
    ): DisplayItem.ToolGroup {
        val leader = messages[leaderIdx]
        // Safe only because this builder is reached after hasPendingToolResult returned true,
        // which requires a non-null iterationId.
        val iterationId = leader.iterationId!!

        val steps = mutableListOf<ToolBlockStep>()
        consumedIndices.add(leaderIdx)

        // Include leader's own content as first step
        if (leader.content.isNotBlank() && leader.content != "Thinking...") {
            steps.add(ToolBlockStep.Content(leader.content, sourceKey = leader.id))
        }

        var sawRunningTool = false
        // Forward scan: find tool results following the leader in the same iteration
        for (k in (leaderIdx + 1) until messages.size) {
            val next = messages[k]
            if (next.role == Role.USER) break
            if (k in consumedIndices) continue
            if (next.isReasoningDisplaySegment) {
                steps.add(ToolBlockStep.Reasoning(next))
                consumedIndices.add(k)
            } else if (next.iterationId == iterationId) {
                if (next.role == Role.TOOL) {
                    val spec = findToolCallSpec(messages, next.toolCallId)
                        ?: ToolCallSpec(id = next.toolCallId ?: next.id, name = next.toolName ?: "unknown", emptyMap())
                    steps.add(ToolBlockStep.Tool(call = spec, result = next))
                    consumedIndices.add(k)
                    if (next.streaming) sawRunningTool = true
                } else if (next.role == Role.ASSISTANT && next.toolCalls.isNullOrEmpty()) {
                    // A text-only assistant of the same iteration ends the group so that reply is
                    // shown on its own.
                    break
                }
            }
        }

        // Without any reasoning or tool step, the leader's own streaming state applies
        val streaming = if (steps.all { it is ToolBlockStep.Content }) leader.streaming else sawRunningTool
        return DisplayItem.ToolGroup(
            leader = leader, steps = steps,
            pending = streaming, finished = !streaming && !leader.streaming,
        )
    }

    /** Build orphaned tool group (no assistant association). */
    fun buildOrphanToolGroup(msg: ChatMessage, messages: List<ChatMessage>): DisplayItem.ToolGroup {
        // Resolve the ToolCallSpec from an assistant message, falling back to one
        // built from the tool result itself
        val spec = findToolCallSpec(messages, msg.toolCallId)
            ?: ToolCallSpec(id = msg.toolCallId ?: msg.id, name = msg.toolName ?: "unknown", emptyMap())
        return DisplayItem.ToolGroup(
            leader = msg, steps = listOf(ToolBlockStep.Tool(call = spec, result = msg)),
            pending = msg.streaming, finished = !msg.streaming,
        )
    }

    /**
     * Either id carrying the "tc-assistant-" or "tc-result-" prefix matches anything, so
     * ("tc-result-7", "m1") is true while ("m1", "m2") is false and only equal plain ids match.
     */
    fun sameMessageGroup(id1: String, id2: String): Boolean {
        val isTool: (String) -> Boolean = { it.startsWith("tc-assistant-") || it.startsWith("tc-result-") }
        return if (isTool(id1) || isTool(id2)) true else id1 == id2
    }

    /**
     * Does `msg` belong to the leader's turn?
     *
     * When both leader and candidate have iterationIds, they must match.
     * Then the messageIds are compared via [sameMessageGroup].
     */
    fun belongsToLeader(msg: ChatMessage, leaderMessageId: String, leaderIterationId: String?): Boolean {
        // The iteration check applies only when both ids are present; a null on either side leaves
        // the decision to the message id comparison alone.
        if (leaderIterationId != null && msg.iterationId != null) {
            if (msg.iterationId != leaderIterationId) return false
        }
        val messageId = msg.messageId ?: msg.uniqueId ?: msg.id
        return sameMessageGroup(messageId, leaderMessageId)
    }

    fun isSystemEvent(msg: ChatMessage): Boolean {
        if (msg.role != Role.SYSTEM) return false
        val meta = msg.metadata ?: return false
        // Only SYSTEM messages with metadata can count; any one of the three keys is enough.
        return meta["type"] == "system.event" || meta["eventName"] != null || meta["statusEvent"] != null
    }

    fun isCompletedTextReply(msg: ChatMessage): Boolean {
        if (msg.role != Role.ASSISTANT) return false
        if (!msg.toolCalls.isNullOrEmpty()) return false
        // A missing or negative timeCost means the reply is not complete; zero counts as complete.
        val cost = msg.timeCost ?: return false
        if (cost < 0) return false
        if (msg.isVideoSubmitAckRow) return false
        val content = msg.content.trim()
        // Unlike other checks in this object, this one compares the trimmed content with
        // "Thinking...".
        return content.isNotEmpty() && content != "Thinking..."
    }

}
