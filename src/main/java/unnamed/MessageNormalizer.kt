/*
 * Turns chat rows from server JSON into ChatMessage values, merges incoming rows with the copies
 * MessageStore already holds, and reshapes a message list for display. Parsing keeps the raw
 * tool_progress value in metadata. Later passes parse it, copy it into the typed toolProgress
 * field, and use it to decide whether tool calls are still running. prepareForDisplay chains the
 * list passes in a fixed order; each takes and returns a whole list, and several return the input
 * list itself when they find nothing to change. The object holds no state of its own; it reads
 * MessageStore for merging and RequestStore when dropping cancelled ask_user results.
 */
package unnamed

import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Role
import com.galnetra.work.sdk.aichat.model.SystemStatusEvent
import com.galnetra.work.sdk.aichat.model.ToolCallSpec
import com.galnetra.work.sdk.aichat.model.ToolProgressEntry
import com.galnetra.work.sdk.aichat.model.UserFeedback
import com.galnetra.work.sdk.aichat.store.RequestStore
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.util.UUID

/**
 * Normalizes chat messages parsed from server JSON into clean [ChatMessage]s.
 * Also provides the display-time pipeline (mergeToolProgressFromSiblings + prepareForDisplay).
 */
object MessageNormalizer {

    /**
     * Result of resolveContent: wasEmpty marks that the text was substituted, and
     * resolvePendingToolResults copies it into both is_error and is_cancelled.
     */
    data class ResolvedContent(val text: String, val wasEmpty: Boolean)

    /**
     * Statuses after which a tool call is treated as finished; any other string, including the
     * "unknown" default from parseToolProgress, counts as still in progress.
     */
    private fun isTerminalStatus(status: String?): Boolean =
        status in setOf("completed", "cancelled", "failed", "error", "stopped", "subagent:completed", "subagent:failed", "subagent:cancelled")

    // === Normalization ===

    fun mergeIncomingMessages(conversationId: String, incoming: List<ChatMessage>): List<ChatMessage> {
        /**
         * Local copies are indexed two ways, by role plus merge key and by message id plus role;
         * when several local rows share a key, the last one in the list wins.
         */
        val local = MessageStore.getMessages(conversationId)
        val localByMergeKey = local.associateBy { "${it.role}:${it.mergeKey}" }
        val localByMessageId = local.mapNotNull { msg ->
            val messageId = msg.messageId?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            "$messageId:${msg.role}" to msg
        }.toMap()

        /**
         * Returns only rows that are new or differ from their local copy. The role:mergeKey lookup
         * is tried first and the messageId:role lookup only when it misses, so a row without
         * messageId can still match by merge key.
         */
        return incoming.mapNotNull { incomingMsg ->
            val existing = localByMergeKey["${incomingMsg.role}:${incomingMsg.mergeKey}"]
                ?: incomingMsg.messageId?.let { localByMessageId["$it:${incomingMsg.role}"] }

            if (existing == null) return@mapNotNull incomingMsg
            // Merges that change nothing are left out.
            mergeMessage(existing, incomingMsg).takeIf { it != existing }
        }
    }

    private fun mergeMessage(old: ChatMessage, incoming: ChatMessage): ChatMessage {
        // Incoming values win where present; blank incoming content and null incoming fields keep
        // the old values, ts takes the later of the two, and every field not named here (id, role,
        // clientId and the rest) stays as in the old message.
        val merged = old.copy(
            serverId = incoming.serverId ?: old.serverId,
            content = if (incoming.content.isNotBlank()) incoming.content else old.content,
            toolCalls = incoming.toolCalls ?: old.toolCalls,
            toolProgress = incoming.toolProgress ?: old.toolProgress,
            metadata = mergeMetadata(old.metadata, incoming.metadata),
            userFeedback = incoming.userFeedback ?: old.userFeedback,
            timeCost = incoming.timeCost ?: old.timeCost,
            agentId = incoming.agentId ?: old.agentId,
            ts = maxOf(old.ts, incoming.ts),
            attachments = incoming.attachments ?: old.attachments,
            ext = incoming.ext ?: old.ext,
            refCards = incoming.refCards ?: old.refCards,
            reasoning = incoming.resolvedReasoning ?: old.resolvedReasoning,
        )
        // The merged copy is handed to ChatFeedbackUtil together with both inputs, and whatever it
        // returns is the merge result.
        return ChatFeedbackUtil.mergeFeedback(old, incoming, merged)
    }

    private fun mergeMetadata(old: Map<String, Any?>?, incoming: Map<String, Any?>?): Map<String, Any?>? {
        if (old == null) return incoming
        if (incoming == null) return old
        // Shallow merge where incoming keys replace old ones, even with a null value: {a=1, b=2}
        // plus {b=3} gives {a=1, b=3}.
        return old + incoming
    }

    // === Pruning ===

    fun pruneStaleToolProgress(messages: List<ChatMessage>): List<ChatMessage> {
        // Tool call ids that have a TOOL result not flagged is_error; when the set is empty no
        // progress can be stale, so the input list is returned as is.
        val terminalToolCallIds = messages
            .filter { it.role == Role.TOOL && !it.toolCallId.isNullOrBlank() && it.metadata?.get("is_error") != true }
            .map { it.toolCallId!! }
            .toSet()

        if (terminalToolCallIds.isEmpty()) return messages

        return messages.map { msg ->
            if (msg.role == Role.ASSISTANT && msg.toolProgress != null) {
                val pruned = msg.toolProgress!!.filter { (toolCallId, entries) ->
                    val isTerminalCall = toolCallId in terminalToolCallIds
                    // A progress list is stale when its call has such a result and its last status
                    // is terminal but not exactly "completed", e.g. "failed" or
                    // "subagent:completed". Lists ending in a non-terminal status, or whose call
                    // has no result, are kept.
                    val isStale = isTerminalCall && entries.lastOrNull()?.status != "completed"
                        && isTerminalStatus(entries.lastOrNull()?.status)
                    !isStale
                }

                if (pruned.size != msg.toolProgress!!.size) {
                    // An emptied map becomes null so the message reads as having no progress; a
                    // message with nothing pruned keeps its original instance.
                    msg.copy(toolProgress = pruned.ifEmpty { null })
                } else msg
            } else msg
        }
    }

    // === Deduplication ===

    fun collapseDuplicateAssistantMessages(messages: List<ChatMessage>): List<ChatMessage> {
        // Only assistant rows without tool calls and with a messageId are considered; rows sharing
        // a messageId are candidates for collapsing into one.
        val assistantIndexesByMessageId = messages.withIndex()
            .filter { it.value.role == Role.ASSISTANT && it.value.toolCalls.isNullOrEmpty() && it.value.messageId != null }
            .groupBy({ it.value.messageId!! }, { it.index })

        val indexesToDrop = hashSetOf<Int>()
        val replacements = mutableMapOf<Int, ChatMessage>()

        // The keeper is chosen by: has timeCost, then has clientId, then latest ts; the stable
        // sort leaves full ties in list order. Example: A(no timeCost, clientId, ts 5), B(timeCost
        // 1200, no clientId, ts 3), C(neither, ts 9) sorts to B, A, C, so B is kept.
        assistantIndexesByMessageId.values.filter { it.size > 1 }.forEach { indexes ->
            val sorted = indexes.sortedWith(
                compareByDescending<Int> { messages[it].timeCost != null }
                    .thenByDescending { messages[it].clientId != null }
                    .thenByDescending { messages[it].ts },
            )
            val keepIndex = sorted.first()
            var keepMessage = messages[keepIndex]

            for (i in 1 until sorted.size) {
                val dropIndex = sorted[i]
                val dropMessage = messages[dropIndex]
                // A sibling is dropped only when its trimmed text equals the keeper's or it is
                // blank; a sibling with different text stays. Each drop folds a larger timeCost
                // into the keeper and, if the keeper has none, the sibling's reasoning.
                if (keepMessage.content.trim() == dropMessage.content.trim() || dropMessage.content.isBlank()) {
                    indexesToDrop.add(dropIndex)
                    val dropTimeCost = dropMessage.timeCost
                    val keepTimeCost = keepMessage.timeCost
                    if (dropTimeCost != null && (keepTimeCost == null || dropTimeCost > keepTimeCost)) {
                        keepMessage = keepMessage.copy(timeCost = dropTimeCost)
                    }
                    if (keepMessage.resolvedReasoning == null && dropMessage.resolvedReasoning != null) {
                        keepMessage = keepMessage.copy(reasoning = dropMessage.resolvedReasoning)
                    }
                }
            }
            // Identity check: a replacement is stored only when a copy was actually made. The kept
            // index is never also dropped, because groups do not overlap.
            if (keepMessage !== messages[keepIndex]) replacements[keepIndex] = keepMessage
        }

        // Replacements only arise alongside a drop, so with nothing dropped the original list is
        // returned.
        if (indexesToDrop.isEmpty()) return messages
        return messages.mapIndexedNotNull { i, msg -> replacements[i] ?: if (i in indexesToDrop) null else msg }
    }

    fun dropCancelledDuplicates(messages: List<ChatMessage>): List<ChatMessage> {
        // Groups by toolCallId both TOOL rows and rows of other roles that carry a non-blank one;
        // a TOOL row with a blank id joins the group under that blank key.
        val byToolCallId = messages
            .filter { (it.role == Role.TOOL || !it.toolCallId.isNullOrBlank()) && it.toolCallId != null }
            .groupBy { it.toolCallId }

        val idsToDrop = mutableSetOf<String>()

        byToolCallId.forEach { (_, group) ->
            if (group.size > 1 && group.any { it.metadata?.get("is_cancelled") != true }) {
                group.filter { it.metadata?.get("is_cancelled") == true }.forEach { idsToDrop.add(it.id) }
            }
        }

        // Removal is by message id, so every row sharing a dropped id leaves the list.
        return if (idsToDrop.isEmpty()) messages else messages.filterNot { it.id in idsToDrop }
    }

    // === Placeholder tool results ===

    fun insertPlaceholderToolResults(messages: List<ChatMessage>): List<ChatMessage> {
        // Calls that already have a TOOL result; the set comes from the input and is not updated
        // as placeholders are added.
        val toolResultCallIds = messages.filter { it.role == Role.TOOL && !it.toolCallId.isNullOrBlank() }
            .map { it.toolCallId!! }.toSet()

        val result = mutableListOf<ChatMessage>()
        for (msg in messages) {
            result.add(msg)

            if (msg.role != Role.ASSISTANT || msg.toolCalls.isNullOrEmpty()) continue

            // Compares by ts, not list position: any non-TOOL row stamped later than this
            // assistant row counts.
            val hasLaterNonToolMessages = messages.any { it.ts > msg.ts && it.role != Role.TOOL }
            var placeholderIndex = 0

            for (tc in msg.toolCalls!!) {
                if (tc.id in toolResultCallIds) continue

                val progressEntry = msg.toolProgress?.get(tc.id)?.lastOrNull()
                // No progress at all counts as complete; a last status outside the terminal set
                // counts as still running.
                val isComplete = progressEntry == null || isTerminalStatus(progressEntry.status)

                // A call still running, or one with no later non-TOOL row, gets a streaming
                // pending placeholder; a finished call followed by later rows gets a "Failed"
                // placeholder flagged as error and cancelled.
                if (!isComplete || !hasLaterNonToolMessages) {
                    // Still running: show a pending result
                    result.add(ChatMessage(
                        id = "tc-result-${tc.id}",
                        conversationId = msg.conversationId,
                        messageId = "tc-result-${tc.id}",
                        role = Role.TOOL,
                        content = "",
                        toolCallId = tc.id,
                        toolName = tc.name,
                        metadata = mapOf("is_pending" to true, "is_placeholder" to true),
                        streaming = true,
                        ts = msg.ts + 1 + placeholderIndex,
                    ))
                } else {
                    // Both branches build the id from "tc-result-" plus the call id, so repeated
                    // passes produce the same id for the same call.
                    result.add(ChatMessage(
                        id = "tc-result-${tc.id}",
                        conversationId = msg.conversationId,
                        messageId = "tc-result-${tc.id}",
                        role = Role.TOOL,
                        content = "Failed",
                        toolCallId = tc.id,
                        toolName = tc.name,
                        metadata = mapOf("is_pending" to false, "is_error" to true, "is_cancelled" to true, "is_placeholder" to true),
                        ts = msg.ts + 1 + placeholderIndex,
                    ))
                }
                // Only inserted placeholders advance the index: for an assistant at ts 1000 with
                // calls a (answered), b and c, the placeholders for b and c get ts 1001 and 1002.
                placeholderIndex++
            }
        }
        return result
    }

    // === System status expansion ===

    /** Expands a system status row via [SystemStatusEvent.expandSystemRow]. */
    fun expandSystemStatus(msg: ChatMessage): List<ChatMessage>? = SystemStatusEvent.expandSystemRow(msg)

    // === Metadata extraction ===

    /** Reads tool progress from message metadata. */
    fun getToolProgressFromMetadata(metadata: Map<String, Any?>?): Map<String, List<ToolProgressEntry>>? {
        // The raw "tool_progress" value may be a JSONObject or a JSON string, as parseChatMessage
        // stores it; any other type, or text that does not parse, gives null.
        if (metadata == null) return null
        return metadata["tool_progress"]?.let { parseToolProgress(it) }
    }

    fun withToolProgressFromMetadata(msg: ChatMessage): ChatMessage {
        // Only assistant rows lacking a typed toolProgress are filled; an existing map is never
        // replaced from metadata.
        if (msg.role != Role.ASSISTANT || msg.toolProgress != null) return msg
        val metadataProgress = getToolProgressFromMetadata(msg.metadata)
        return if (metadataProgress.isNullOrEmpty()) msg else msg.copy(toolProgress = metadataProgress)
    }

    // === Cancellation detection ===

    fun isCancelled(msg: ChatMessage): Boolean {
        val meta = msg.metadata
        if (meta != null) {
            val cancelled = meta["is_cancelled"]
            // Accepts the Boolean true or the string "true"; otherwise the trimmed content must
            // equal "Cancelled" exactly, case included.
            if (cancelled == true || cancelled == "true") return true
        }
        return msg.content.trim() == "Cancelled"
    }

    // === Pending tool results ===

    fun resolvePendingToolResults(messages: List<ChatMessage>): List<ChatMessage> {
        // Build flat map of toolCallId -> last progress entry
        val progressByToolCallId = mutableMapOf<String, ToolProgressEntry>()
        // Later assistant rows overwrite earlier ones for the same toolCallId, so the last row in
        // list order supplies the entry used below; empty progress lists are skipped.
        for (msg in messages) {
            if (msg.role != Role.ASSISTANT || msg.toolProgress == null) continue
            for ((toolCallId, entries) in msg.toolProgress!!) {
                if (entries.isNotEmpty()) {
                    progressByToolCallId[toolCallId] = entries.last()
                }
            }
        }

        return messages.map { msg ->
            if (msg.role != Role.TOOL) return@map msg

            // A TOOL row is pending if flagged is_pending or still streaming. It is settled only
            // when its call has no known progress or its last progress status is terminal.
            val isPending = msg.metadata?.get("is_pending") == true || msg.streaming
            if (!isPending) return@map msg

            val lastEntry = msg.toolCallId?.let { progressByToolCallId[it] }
            val isComplete = lastEntry == null || isTerminalStatus(lastEntry.status)
            if (!isComplete) return@map msg

            // Example: a pending row with content "" whose call last reported "completed" becomes
            // "Failed" with is_error and is_cancelled true; with a non-terminal last status it
            // stays untouched. Existing metadata keys are kept, and these three are overwritten.
            val resolved = resolveContent(msg.content)
            msg.copy(
                streaming = false,
                content = resolved.text,
                metadata = (msg.metadata ?: emptyMap()) + mapOf(
                    "is_pending" to false,
                    "is_error" to resolved.wasEmpty,
                    "is_cancelled" to resolved.wasEmpty,
                ),
            )
        }
    }

    /** Resolve a tool result's content for display. */
    fun resolveContent(content: String): ResolvedContent {
        // Blank text and the executing marker both count as no real output; any other text is
        // returned untrimmed.
        val trimmed = content.trim()
        if (trimmed.isEmpty() || trimmed == "⏳ Executing...") {
            return ResolvedContent(text = "Failed", wasEmpty = true)
        }
        return ResolvedContent(text = content, wasEmpty = false)
    }

    // === Display pipeline: mergeToolProgressFromSiblings + prepareForDisplay ===

    fun mergeToolProgressFromSiblings(messages: List<ChatMessage>): List<ChatMessage> {
        // Assistant rows sharing a messageId are treated as siblings. Rows with tool calls receive
        // progress and timeCost gathered from siblings without tool calls, and siblings that are
        // empty or only repeat a tool-calling row's text are removed.
        val progressByMessageId = mutableMapOf<String, MutableMap<String, List<ToolProgressEntry>>>()
        val subagentTimeCostMap = mutableMapOf<String, Int>()
        val assistantRolesByMessageId = mutableMapOf<String, MutableSet<String>>()
        val plainAssistantTextsByMessageId = mutableMapOf<String, MutableSet<String>>()

        for (msg in messages) {
            // First pass collects the trimmed texts of assistant rows that do carry tool calls,
            // keyed by messageId.
            if (msg.role == Role.ASSISTANT && !msg.toolCalls.isNullOrEmpty() && !msg.content.isNullOrBlank()) {
                val msgId = msg.messageId ?: continue
                plainAssistantTextsByMessageId.getOrPut(msgId) { mutableSetOf() }.add(msg.content.trim())
            }
        }

        for (msg in messages) {
            if (msg.role != Role.ASSISTANT) continue
            if (!msg.toolCalls.isNullOrEmpty()) continue

            val msgId = msg.messageId ?: continue

            // Progress comes from the typed field or, failing that, from metadata; putAll merges
            // it per messageId, so a later sibling's list for the same call replaces an earlier
            // one.
            val toolProgress = msg.toolProgress ?: getToolProgressFromMetadata(msg.metadata)
            if (toolProgress != null) {
                progressByMessageId.getOrPut(msgId) { mutableMapOf() }.putAll(toolProgress)
                assistantRolesByMessageId.getOrPut(msgId) { mutableSetOf() }.add(msg.id)
            }

            val timeCost = msg.timeCost
            // Keeps the largest non-negative timeCost per messageId; negative values are ignored.
            if (timeCost != null && timeCost >= 0) {
                val existing = subagentTimeCostMap[msgId]
                if (existing == null || timeCost > existing) {
                    subagentTimeCostMap[msgId] = timeCost
                }
            }

            // A sibling without progress is marked only if its text is empty or matches a
            // tool-calling row's text.
            if (toolProgress == null) {
                val plainTexts = plainAssistantTextsByMessageId[msgId]
                if (plainTexts != null) {
                    val content = msg.content.trim()
                    if (content.isEmpty() || plainTexts.contains(content)) {
                        assistantRolesByMessageId.getOrPut(msgId) { mutableSetOf() }.add(msg.id)
                    }
                }
            }
        }

        // With nothing gathered, only the metadata progress fill-in is applied.
        if (progressByMessageId.isEmpty() && subagentTimeCostMap.isEmpty() && assistantRolesByMessageId.isEmpty()) {
            return messages.map { msg -> withToolProgressFromMetadata(msg) }
        }

        val rolesToRemove = mutableSetOf<String>()
        // Marked siblings are removed only where their messageId has tool-calling texts and their
        // own text is empty or one of those texts, so a sibling with progress but distinct text
        // stays. Removal filters by id, so all rows with that id go.
        for ((msgId, roleIds) in assistantRolesByMessageId) {
            val plainTexts = plainAssistantTextsByMessageId[msgId] ?: continue
            for (roleId in roleIds) {
                val content = messages.firstOrNull { it.id == roleId }?.content?.trim() ?: ""
                if (content.isEmpty() || plainTexts.contains(content)) {
                    rolesToRemove.add(roleId)
                }
            }
        }

        return messages
            .filter { it.id !in rolesToRemove }
            .map { msg ->
                var baseMsg = withToolProgressFromMetadata(msg)

                if (baseMsg.role != Role.ASSISTANT || baseMsg.toolCalls.isNullOrEmpty()) return@map baseMsg
                val msgId = baseMsg.messageId ?: return@map baseMsg

                val mergedProgress = progressByMessageId[msgId]
                val mergedTimeCost = subagentTimeCostMap[msgId]

                if (mergedProgress != null) {
                    val merged = baseMsg.toolProgress?.toMutableMap() ?: mutableMapOf()

                    for (tc in baseMsg.toolCalls!!) {
                        // A call's own non-empty progress wins; siblings fill only calls that have
                        // none. Example: own {a=[running]} and siblings {a=[completed],
                        // b=[completed]} give {a=[running], b=[completed]}. When siblings had
                        // progress, the row always gets a map, possibly empty.
                        if (merged[tc.id]?.isNotEmpty() == true) continue
                        val fromSiblings = mergedProgress[tc.id]
                        if (!fromSiblings.isNullOrEmpty()) {
                            merged[tc.id] = fromSiblings
                        }
                    }

                    baseMsg = baseMsg.copy(toolProgress = merged)
                }

                val currentTimeCost = baseMsg.timeCost
                // timeCost only grows: a row with 800 and a sibling maximum of 1200 ends at 1200,
                // never the reverse.
                if (mergedTimeCost != null && (currentTimeCost == null || currentTimeCost < mergedTimeCost)) {
                    baseMsg = baseMsg.copy(timeCost = mergedTimeCost)
                }
                baseMsg
            }
    }

    /**
     * Passes run innermost first: sibling merge, pending resolution, ask_user cleanup, placeholder
     * insertion, stale progress pruning, cancelled duplicate removal, assistant collapse. Pending
     * rows are resolved before placeholders exist, so new streaming placeholders are not settled
     * in the same call, while pruning and the later drops do see them.
     */
    fun prepareForDisplay(messages: List<ChatMessage>): List<ChatMessage> {
        val filtered = messages.filter { !it.isHiddenUserMessage }
        return collapseDuplicateAssistantMessages(
            dropCancelledDuplicates(
                pruneStaleToolProgress(
                    insertPlaceholderToolResults(
                        dropSupersededAskUserResults(
                            resolvePendingToolResults(
                                mergeToolProgressFromSiblings(filtered),
                            ),
                        ),
                    ),
                ),
            ),
        )
    }

    fun dropSupersededAskUserResults(messages: List<ChatMessage>): List<ChatMessage> {
        // Maps each ask_user call id to the ts of its assistant row; a later row with the same
        // call id overwrites the ts.
        val askUserCallIds = mutableMapOf<String, Long>()
        for (msg in messages) {
            if (msg.role == Role.ASSISTANT && !msg.toolCalls.isNullOrEmpty()) {
                for (tc in msg.toolCalls!!) {
                    if (tc.name == "ask_user") askUserCallIds[tc.id] = msg.ts
                }
            }
        }
        if (askUserCallIds.isEmpty()) return messages

        // A result is dropped only if it answers an ask_user call, reads as cancelled, has no
        // assistant row stamped after both it and its call, and RequestStore returns a request id
        // for the call. Because this runs before placeholder insertion, a dropped call then has no
        // result and receives a placeholder instead.
        val idsToDrop = messages.filter { msg ->
            if (msg.role != Role.TOOL) return@filter false
            val toolCallId = msg.toolCallId ?: return@filter false
            val assistantTs = askUserCallIds[toolCallId] ?: return@filter false
            if (!isCancelled(msg)) return@filter false

            val latestRelevantTs = maxOf(assistantTs, msg.ts)
            val hasRealResponseAfter = messages.any { it.ts > latestRelevantTs && it.role == Role.ASSISTANT }
            if (hasRealResponseAfter) return@filter false

            RequestStore.findRequestIdByToolCall(toolCallId) != null
        }.map { it.id }.toSet()

        return if (idsToDrop.isEmpty()) messages else messages.filterNot { it.id in idsToDrop }
    }

    // === Parsing helpers ===

    fun parseChatMessage(raw: JSONObject): ChatMessage {
        // Fields are read leniently: missing keys give null, and the lines below supply fallbacks.
        val role = Role.fromString(raw.getString("role"))

        val serverId = raw.getString("_id") ?: raw.getString("id")
        val messageId = raw.getString("messageId")
        val clientId = raw.getString("clientId")
        val content = raw.getString("content") ?: ""
        val toolCalls = parseToolCalls(raw.getJSONArray("tool_calls"))

        // For assistant messages with tool_calls, prefer the server id over the client id.
        val displayId = if (role == Role.ASSISTANT && !toolCalls.isNullOrEmpty() && !serverId.isNullOrBlank()) {
            serverId
        } else {
            clientId ?: serverId
        }
        // displayId already falls back to serverId, so id is in effect serverId, then clientId,
        // then a fresh UUID; a row lacking both gets a different id on each parse. Example: an
        // assistant with tool calls, _id "s1" and clientId "c1" gets displayId "s1"; without tool
        // calls its displayId is "c1"; its id is "s1" either way.
        val id = serverId ?: displayId ?: UUID.randomUUID().toString()

        // Call id and tool name are read only for TOOL rows; other roles leave both null.
        val toolCallId = if (role == Role.TOOL) raw.getString("tool_call_id") else null
        val toolName = if (role == Role.TOOL) raw.getString("name") else null

        // Feedback
        val feedbackMap = ChatFeedbackUtil.extractFeedbackMap(toMetadataMap(raw.get("metadata")))
        var metadata = feedbackMap

        // tool_progress from raw field, unless metadata already carries one
        val rawToolProgress = raw.get("tool_progress")
        // The raw tool_progress value is kept unparsed in metadata for getToolProgressFromMetadata
        // to parse later; a tool_progress key already present in metadata takes precedence.
        if (rawToolProgress != null && (metadata == null || !metadata.containsKey("tool_progress"))) {
            metadata = (metadata ?: emptyMap()) + mapOf("tool_progress" to rawToolProgress)
        }

        // Timestamp falls back from createdAt to updatedAt, then ts, then the current time.
        val ts = raw.getLong("createdAt") ?: raw.getLong("updatedAt") ?: raw.getLong("ts") ?: System.currentTimeMillis()
        val ext = raw.getJSONObject("ext")
        val timeCost = raw.getInteger("timeCost")
        val agentId = raw.getString("agentId")
        val userFeedback = parseUserFeedback(raw.get("userFeedback"))

        val parentMessageId = raw.getString("parentMessageId")
        val turnId = raw.getString("turnId")
        val requestId = raw.getString("requestId")
        val traceId = raw.getString("traceId")
        val iterationId = RowIdParser.resolveIterationId(metadata)
        val attachments = parseAttachments(raw.getJSONArray("attachments"))
        val refCards = parseRefCards(raw.getJSONArray("refCards"))
        val source = com.galnetra.work.sdk.aichat.model.parseMessageSource(raw.get("source"))
        // Accept both camelCase and snake_case row id keys.
        val serverRowId = raw.getString("rowId") ?: raw.getString("row_id")
        val conversationId = raw.getString("conversationId") ?: ""
        // A non-blank top-level reasoning wins; otherwise a non-blank string under metadata
        // "reasoning" is used, else null.
        val extractedReasoning = raw.getString("reasoning")?.takeIf { it.isNotBlank() }
            ?: (metadata?.get("reasoning") as? String)?.takeIf { it.isNotBlank() }

        // displayId is passed positionally as the third constructor argument; every other field is
        // passed by name.
        val message = ChatMessage(
            id,
            conversationId,
            displayId,
            clientId = clientId,
            messageId = messageId,
            serverId = serverId,
            parentMessageId = parentMessageId,
            turnId = turnId,
            requestId = requestId,
            traceId = traceId,
            role = role,
            content = content,
            toolCalls = toolCalls,
            toolCallId = toolCallId,
            toolName = toolName,
            metadata = metadata,
            userFeedback = userFeedback,
            timeCost = timeCost,
            agentId = agentId,
            ts = ts,
            attachments = attachments,
            rowId = serverRowId,
            iterationId = iterationId,
            ext = ext,
            refCards = refCards,
            source = source,
            reasoning = extractedReasoning,
        )
        return message
    }

    private fun extractToolArguments(obj: JSONObject): Map<String, Any?> {
        // Top-level "arguments" may be an object or a JSON string
        val directArgs = obj.get("arguments")
        // A top-level String that fails to parse yields an empty map without trying
        // function.arguments; only a missing or other-typed top-level value falls through.
        if (directArgs is JSONObject) return directArgs.innerMap ?: emptyMap()
        if (directArgs is String) {
            return try { com.alibaba.fastjson.JSON.parseObject(directArgs)?.innerMap ?: emptyMap() } catch (_: Exception) { emptyMap() }
        }
        // Fallback: function.arguments
        val fn = obj.getJSONObject("function")
        val funcArgs = fn?.get("arguments")
        return when (funcArgs) {
            is JSONObject -> funcArgs.innerMap ?: emptyMap()
            is String -> try { com.alibaba.fastjson.JSON.parseObject(funcArgs)?.innerMap ?: emptyMap() } catch (_: Exception) { emptyMap() }
            else -> emptyMap()
        }
    }

    private fun parseToolCalls(array: com.alibaba.fastjson.JSONArray?): List<ToolCallSpec>? {
        // Null or empty input gives null, but a non-empty array whose items all lack an object
        // shape or an id gives an empty list.
        if (array == null || array.isEmpty()) return null
        return array.mapNotNull { item ->
            val obj = item as? JSONObject ?: return@mapNotNull null
            val id = obj.getString("id") ?: return@mapNotNull null
            // The name falls back to function.name, then to an empty string.
            val name = obj.getString("name") ?: obj.getJSONObject("function")?.getString("name") ?: ""
            val args = extractToolArguments(obj)
            val type = obj.getString("type")
            ToolCallSpec(id, name, args, type)
        }
    }

    /**
     * Strings match case-insensitively. Numbers match by their text, so 1 gives LIKE, while a
     * value printed as "1.0" matches nothing and gives null.
     */
    private fun parseUserFeedback(raw: Any?): UserFeedback? = when (raw) {
        is String -> when (raw.lowercase()) {
            "-1", "0", "dislike" -> UserFeedback.DISLIKE
            "1", "like" -> UserFeedback.LIKE
            else -> null
        }
        is Number -> when (raw.toString()) {
            "-1", "0" -> UserFeedback.DISLIKE
            "1" -> UserFeedback.LIKE
            else -> null
        }
        else -> null
    }

    /** Parses attachments that have a url; null when there are none. */
    private fun parseAttachments(array: com.alibaba.fastjson.JSONArray?): List<com.galnetra.work.sdk.aichat.model.Attachment>? =
        array?.takeIf { it.isNotEmpty() }?.mapNotNull { item ->
            val obj = item as? JSONObject ?: return@mapNotNull null
            // Entries without a url are skipped; if none remain the result is null rather than an
            // empty list.
            val url = obj.getString("url") ?: return@mapNotNull null
            com.galnetra.work.sdk.aichat.model.Attachment(
                type = obj.getString("type"),
                url = url,
                name = obj.getString("name"),
                size = obj.getLong("size"),
                mimeType = obj.getString("mimeType"),
            )
        }?.takeIf { it.isNotEmpty() }

    /**
     * Keeps only object entries converted through toMetadataMap; empty input or no usable entries
     * gives null.
     */
    private fun parseRefCards(array: com.alibaba.fastjson.JSONArray?): List<Map<String, Any?>>? =
        array?.takeIf { it.isNotEmpty() }?.mapNotNull { item -> (item as? JSONObject)?.let { toMetadataMap(it) } }?.takeIf { it.isNotEmpty() }

    private fun parseToolProgress(raw: Any?): Map<String, List<ToolProgressEntry>>? {
        val map = when (raw) {
            is JSONObject -> raw
            is String -> try { com.alibaba.fastjson.JSON.parseObject(raw) } catch (_: Exception) { null }
            else -> null
        } ?: return null

        val result = mutableMapOf<String, List<ToolProgressEntry>>()
        // Each key is a tool call id mapped to a JSONArray of entries; non-array values and
        // non-object entries are skipped. Missing fields default as follows: toolCallId to the
        // key, toolName to "", status to "unknown", ts to 0.
        for (key in map.keys) {
            val entries = map[key] ?: continue
            if (entries !is JSONArray) continue
            val parsed = entries.mapNotNull { entry ->
                val obj = entry as? JSONObject ?: return@mapNotNull null
                ToolProgressEntry(
                    toolCallId = obj.getString("toolCallId") ?: key,
                    toolName = obj.getString("toolName") ?: "",
                    status = obj.getString("status") ?: "unknown",
                    detail = obj.getJSONObject("detail")?.innerMap,
                    ts = obj.getLongValue("ts"),
                )
            }
            // Keys with no usable entries are omitted, and an empty result becomes null.
            if (parsed.isNotEmpty()) result[key] = parsed
        }
        return result.ifEmpty { null }
    }

    /**
     * Accepts a JSONObject, any other Map cast without checking its keys, or a JSON string;
     * unparseable text and any other type give null.
     */
    @Suppress("UNCHECKED_CAST")
    private fun toMetadataMap(raw: Any?): Map<String, Any?>? = when (raw) {
        is JSONObject -> raw.innerMap
        is Map<*, *> -> raw as? Map<String, Any?>
        is String -> try { com.alibaba.fastjson.JSON.parseObject(raw)?.innerMap } catch (_: Exception) { null }
        else -> null
    }
}
