/*
 * Turns a list of display items (user messages, AI content rows and tool groups) into one flat
 * list of UI chat items, then passes it to ChatHistoryCompactor.trimContext. Before the main pass,
 * it reads image_generate and image_edit tool results to collect artifact URLs, which every later
 * markdown parse receives. It also picks which official video outcome rows to keep. The main loop
 * walks items by index and batches consecutive tool groups, together with any reasoning rows
 * between them. When the round is not streaming, each batch becomes an aggregated GroupItem; while
 * streaming, its items are compacted inline. Items built from each content source are tracked by
 * identity in a main or sub set, chosen by merge key, and trimContext receives both sets.
 */
package unnamed

import com.galnetra.work.aichat.components.artifacts.ArtifactExtractor
import com.galnetra.work.aichat.components.markdown.items.slot.SlotItem
import com.galnetra.work.aichat.model.DisplayItem
import com.galnetra.work.aichat.model.ToolBlockStep
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Status
import com.galnetra.work.sdk.aichat.model.ToolProgressEntry
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.alibaba.fastjson.JSON
import unnamed.ContentCompactor.ContentItem
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Builds a list of UI ChatItems from the chat history
 */
class ChatItemBuilder() {

    /**
     * Build the UI ChatItem list.
     *
     * @param displayItems The DisplayItem list to render
     * @param linkType linkType
     * @param resolveWorkspaceRoot Workspace root directory provider
     * @param roundStreaming Whether the current round is streaming
     * @param contentSlots Slot data map (key -> SlotItem)
     */
    fun buildItems(
        displayItems: List<DisplayItem>,
        linkType: RcLinkType,
        resolveWorkspaceRoot: () -> String?,
        roundStreaming: Boolean = false,
        contentSlots: Map<String, SlotItem> = emptyMap()
    ): List<ChatItemBase> {
        // Holds the key-to-value pairs from parseArtifactUrls for every image tool step. If a
        // later step has the same key, it overwrites the earlier entry.
        val urlReverseMap = mutableMapOf<String, String>()
        // Holds both sides of every artifact pair, so a URL matches whether it appeared as a key
        // or a value. It is passed to markdown parsing as aigcSources.
        val hasMultiArtifacts = mutableSetOf<String>()
        // Set as soon as any image tool step is seen, even if that step's result yields no URLs.
        // It is passed as aigcFallback.
        var hasArtifactTool = false

        for (item in displayItems) {
            if (item !is DisplayItem.ToolGroup) continue
            for (step in item.steps) {
                if (step !is ToolBlockStep.Tool) continue
                val toolName = ToolCallResolver.of(step).name
                if (toolName != "image_generate" && toolName != "image_edit") continue
                hasArtifactTool = true
                val artifacts = ArtifactUrlResolver.parseArtifactUrls(step.result?.ext)
                urlReverseMap.putAll(artifacts)
                hasMultiArtifacts.addAll(artifacts.keys)
                hasMultiArtifacts.addAll(artifacts.values)
            }
        }
        var lastHasContent = false
        val result = mutableListOf<ChatItemBase>()
        // Whether a message's merge key is in this set decides if its rendered items go to
        // mainItems (protected during trimming) or subItems.
        val mergeKeys = DisplayItemMerger.collectMergeKeys(displayItems)
        // Identity-based sets, so two distinct item objects that are equal by equals() are still
        // tracked separately. Membership follows the exact instances placed in result.
        val mainItems = Collections.newSetFromMap(IdentityHashMap<ChatItemBase, Boolean>())
        val subItems = Collections.newSetFromMap(IdentityHashMap<ChatItemBase, Boolean>())
        val workspaceRoot = resolveWorkspaceRoot()
        // Must be computed before lastAiContentIndex, because that lookup ignores outcome rows
        // that were not selected here.
        val outcomeIds = collectOutcomeIds(displayItems)
        // Index of the last AIContent row that will actually render. It is -1 when there is none,
        // and then the blank-while-streaming skip below never matches.
        val lastAiContentIndex = displayItems.indexOfLast {
            it is DisplayItem.AIContent && (!it.msg.isOfficialVideoOutcomeRow || it.msg.id in outcomeIds)
        }

        // Uses a manual index because the ToolGroup branch consumes several consecutive items in
        // one iteration.
        var i = 0
        while (i < displayItems.size) {
            when (val item = displayItems[i]) {
                is DisplayItem.UserMessage -> {
                    // Hidden user messages produce no item and leave lastHasContent unchanged.
                    if (item.msg.isHiddenUserMessage) {
                        i++
                        continue
                    }
                    // A reference card is kept only when id, type and title are all non-null and
                    // non-empty as strings; image and link may be null. An empty list becomes
                    // null, so UserQuery gets either null or at least one card.
                    val refCards = item.msg.refCards?.mapNotNull { raw ->
                        val id = raw["id"]?.toString()?.ifEmpty { null } ?: return@mapNotNull null
                        val type = raw["type"]?.toString()?.ifEmpty { null } ?: return@mapNotNull null
                        val title = raw["title"]?.toString()?.ifEmpty { null } ?: return@mapNotNull null
                        ReferenceCard(
                            id = id, type = type, title = title,
                            image = raw["image"]?.toString(),
                            link = raw["link"]?.toString(),
                        )
                    }?.ifEmpty { null }
                    result.add(UserQuery(item.msg, refCards))
                    i++
                }

                is DisplayItem.AIContent -> {
                    // Drops outcome rows that collectOutcomeIds did not choose, such as an earlier
                    // row for the same task that has no video URL.
                    if (item.msg.isOfficialVideoOutcomeRow && item.msg.id !in outcomeIds) {
                        i++
                        continue
                    }
                    // Reasoning is emitted before the skip checks below, so a reasoning-only
                    // segment still renders and counts as content.
                    ReasoningItem.fromMessage(item.msg)?.let {
                        result.add(it)
                        lastHasContent = true
                    }
                    // Reasoning segments stop here. While the round streams, the last renderable
                    // AI row is also skipped if it is still blank, which leaves the trailing
                    // placeholder or loading item as the visible state.
                    if (item.msg.isReasoningDisplaySegment ||
                        (roundStreaming && i == lastAiContentIndex && item.msg.content.isBlank())
                    ) {
                        i++
                        continue
                    }
                    val markdownStart = result.size
                    // Video URL cleanup runs only on finished, non-outcome messages. Streaming
                    // text and outcome rows keep their raw content.
                    val displayContent = if (!item.streaming && !item.msg.isOfficialVideoOutcomeRow) {
                        VideoUrlChecker.cleanVideoUrl(item.msg.content)
                    } else {
                        item.msg.content
                    }
                    val markdownItems = MarkdownItemParser.parseMarkdown(
                        markdown = displayContent,
                        isStreaming = item.streaming,
                        contentSlots = contentSlots,
                        imageArtifactUrls = urlReverseMap,
                        linkType = linkType,
                        workspaceRoot = workspaceRoot,
                        aigcSources = hasMultiArtifacts,
                        aigcFallback = hasArtifactTool,
                        sourceKey = item.msg.id,
                    )
                    // While streaming, non-blank text that parses to nothing still gets a
                    // HiddenItem, so the message keeps a slot in the list.
                    if (roundStreaming && displayContent.isNotBlank() && markdownItems.isEmpty()) {
                        result.add(HiddenItem())
                    } else {
                        result.addAll(markdownItems)
                    }

                    // A link URL is extracted only once the message has finished streaming. The
                    // source string tells outcome rows apart from ordinary markdown links.
                    if (!item.streaming) {
                        VideoUrlChecker.extractLinkUrl(displayContent)?.let { url ->
                            val source = if (item.msg.isOfficialVideoOutcomeRow) {
                                "outcome_row"
                            } else {
                                "markdown_link"
                            }
                            result.add(MarkdownVideoItem(url, source, 0))
                        }
                    }
                    // This flag is only ever set to true in the loop. It records whether anything
                    // in the round has produced content so far.
                    if (displayContent.isNotBlank()) {
                        lastHasContent = true
                    }
                    // The reasoning item, markdown or HiddenItem, and any video item from this
                    // message all go into the same set.
                    val contentItems =
                        if (item.msg.mergeKey in mergeKeys) mainItems else subItems
                    contentItems.addAll(result.subList(markdownStart, result.size))
                    i++
                }

                is DisplayItem.ToolGroup -> {
                    val batch = mutableListOf<DisplayItem.ToolGroup>()
                    while (i < displayItems.size) {
                        when (val toolItem = displayItems[i]) {
                            is DisplayItem.ToolGroup -> {
                                batch.add(toolItem)
                                if (!roundStreaming && toolItem.leader.mergeKey in mergeKeys) {
                                    i++
                                    break
                                }
                            }

                            is DisplayItem.AIContent -> {
                                // Breaks without advancing i, so this non-reasoning row is
                                // rendered by the AIContent branch.
                                if (!toolItem.msg.isReasoningDisplaySegment) break
                                batch.add(
                                    DisplayItem.ToolGroup(
                                        leader = toolItem.msg,
                                        steps = listOf(ToolBlockStep.Reasoning(toolItem.msg)),
                                        pending = false,
                                        finished = !toolItem.msg.streaming,
                                    )
                                )
                            }

                            else -> break
                        }
                        i++
                    }
                    // Sort by tool_order only when every group in the batch carries one
                    val orderedBatch = if (batch.all { getToolOrder(it) != null }) {
                        batch.sortedBy { getToolOrder(it) ?: 0 }
                    } else {
                        batch
                    }
                    val validGroups = TaskToolFilter.filterTaskToolSteps(orderedBatch)
                    if (validGroups.isNotEmpty()) {
                        val workflowItems =
                            WorkflowToolMessageBuilder.buildToolGroupItems(validGroups, contentSlots, urlReverseMap, linkType, workspaceRoot)
                        // The workflow is done only when every group has finished, awaiting when
                        // any group is pending, and finalizing only when every leader is
                        // finalized.
                        val workflowDone = validGroups.all { it.finished }
                        val workflowAwaiting = validGroups.any { it.pending }
                        val workflowFinalizing = validGroups.all { it.leader.finalized }
                        if (!roundStreaming) {
                            val inputs = mutableListOf<ContentCompactor.ContentItem>()
                            val flatSteps = validGroups.flatMap { it.steps }
                            // The last text step is rendered after the aggregated group, not inside it
                            val finalAnchorIndex = DisplayItemMerger.lastTextStepIndex(flatSteps)
                            val finalAnchor =
                                finalAnchorIndex?.let { flatSteps[it] as ToolBlockStep.Content }
                            val hasFinalAnchor = finalAnchor != null
                            // Finds the group that owns the anchor by identity, so that group's
                            // merge key decides where the final text is tracked.
                            val finalTextGroup = if (hasFinalAnchor) {
                                validGroups.firstOrNull { group -> group.steps.any { it === finalAnchor } }
                            } else {
                                null
                            }
                            // The anchor is removed by identity, so Content steps that are equal
                            // to it but are distinct objects stay in the group.
                            validGroups.forEach { group ->
                                val steps = if (hasFinalAnchor) {
                                    group.steps.filterNot { it === finalAnchor }
                                } else {
                                    group.steps
                                }
                                val toolProgress = group.leader.toolProgress
                                for (step in steps) {
                                    when (step) {
                                        is ToolBlockStep.Tool -> inputs.add(
                                            buildToolItem(
                                                step, toolProgress?.get(step.call.id), group.leader.ts, aggregated = true
                                            )
                                        )

                                        is ToolBlockStep.Content -> inputs.add(
                                            ContentItem.Content(
                                                MarkdownItemParser.parseMarkdown(
                                                    step.text, false,
                                                    contentSlots, urlReverseMap, linkType, workspaceRoot,
                                                    aigcSources = hasMultiArtifacts,
                                                    aigcFallback = hasArtifactTool,
                                                    sourceKey = step.sourceKey,
                                                )
                                            )
                                        )

                                        is ToolBlockStep.Reasoning -> {
                                            ReasoningItem.fromMessage(step.message)?.let {
                                                inputs.add(ContentItem.Reasoning(listOf(it)))
                                            }
                                        }
                                    }
                                }
                            }
                            // Non-streaming compaction. An empty result produces no GroupItem.
                            val aggregatedItems = ContentCompactor.compactInputs(
                                inputs = inputs,
                                roundStreaming = false,
                            ).ifEmpty { null }
                            if (aggregatedItems != null) {
                                result.add(
                                    GroupItem(
                                        awaiting = workflowAwaiting,
                                        done = workflowDone,
                                        finalizing = workflowFinalizing,
                                        isRunning = !workflowDone,
                                        items = aggregatedItems,
                                    )
                                )
                            }
                            // Workflow items sit between the aggregated group and the final text.
                            // Neither these nor the GroupItem are added to mainItems or subItems.
                            result.addAll(workflowItems)
                            if (hasFinalAnchor && finalAnchor != null) {
                                val finalAnchorStart = result.size
                                val finalText = VideoUrlChecker.cleanVideoUrl(finalAnchor.text)
                                if (finalText.isNotBlank()) {
                                    result.addAll(
                                        MarkdownItemParser.parseMarkdown(
                                            markdown = finalText,
                                            isStreaming = false,
                                            contentSlots = contentSlots,
                                            imageArtifactUrls = urlReverseMap,
                                            linkType = linkType,
                                            workspaceRoot = workspaceRoot,
                                            aigcSources = hasMultiArtifacts,
                                            aigcFallback = hasArtifactTool,
                                            sourceKey = finalAnchor.sourceKey,
                                        )
                                    )
                                    VideoUrlChecker.extractLinkUrl(finalText)?.let { url ->
                                        result.add(
                                            MarkdownVideoItem(
                                                url,
                                                "markdown_link",
                                                0,
                                            )
                                        )
                                    }
                                }
                                // If no group owns the anchor, the key looked up is null.
                                val finalContentItems =
                                    if (finalTextGroup?.leader?.mergeKey in mergeKeys) {
                                        mainItems
                                    } else {
                                        subItems
                                    }
                                finalContentItems.addAll(result.subList(finalAnchorStart, result.size))
                            }
                        } else {
                            // Maps each group index that has at least one Content step to the
                            // index of its last Content step. Entries keep ascending group order,
                            // so the last key is the highest such group.
                            val lastTextPerGroup = validGroups
                                .withIndex()
                                .mapNotNull { (index, group) ->
                                    val lastContent = group.steps.indexOfLast { it is ToolBlockStep.Content }
                                    if (lastContent >= 0) index to lastContent else null
                                }
                                .toMap()
                            // This holds the index of the last group that has any Content step,
                            // or null when no group has one.
                            val hasMultipleTextBlocks = lastTextPerGroup.keys.lastOrNull()
                            val inputs = mutableListOf<ContentItem>()
                            validGroups.forEachIndexed { groupIndex, group ->
                                val toolProgress = group.leader.toolProgress
                                group.steps.forEachIndexed { stepIndex, step ->
                                    when (step) {
                                        is ToolBlockStep.Tool -> inputs.add(
                                            buildToolItem(
                                                step, toolProgress?.get(step.call.id), group.leader.ts, aggregated = true
                                            )
                                        )

                                        is ToolBlockStep.Content -> {
                                            // True only for the final Content step of the last
                                            // group that has text; in the example, step 2 of group
                                            // 2. It is passed as parseMarkdown's streaming flag,
                                            // so only that trailing block is parsed as still
                                            // streaming.
                                            val renderType =
                                                hasMultipleTextBlocks != null && groupIndex == hasMultipleTextBlocks && lastTextPerGroup[groupIndex] == stepIndex
                                            inputs.add(
                                                ContentItem.Content(
                                                    MarkdownItemParser.parseMarkdown(
                                                        step.text, renderType,
                                                        contentSlots, urlReverseMap, linkType, workspaceRoot,
                                                        aigcSources = hasMultiArtifacts,
                                                        aigcFallback = hasArtifactTool,
                                                        sourceKey = step.sourceKey,
                                                    )
                                                )
                                            )
                                        }

                                        is ToolBlockStep.Reasoning -> {
                                            ReasoningItem.fromMessage(step.message)?.let {
                                                inputs.add(ContentItem.Reasoning(listOf(it)))
                                            }
                                        }
                                    }
                                }
                            }
                            // While streaming, the compacted items go directly into result without
                            // a GroupItem wrapper, and they are not tracked in either set.
                            val aggregatedItems = ContentCompactor.compactInputs(
                                inputs = inputs,
                                roundStreaming = true,
                            )
                            result.addAll(aggregatedItems)
                            result.addAll(workflowItems)
                        }
                    }
                    // Any tool batch counts as content, even one that rendered nothing.
                    lastHasContent = true
                }
            }
        }

        // While streaming, the placeholder appears only if no content was produced this round.
        // Otherwise a LoadingModel is appended at the end.
        val hasResponseContent = lastHasContent
        if (roundStreaming) {
            if (!hasResponseContent) {
                // Nothing rendered for this round yet -> show the empty-state placeholder
                result.add(PlaceholderChatItem())
            } else {
                result.add(LoadingModel())
            }
        }

        // Position of the first non-UserQuery item, or null if there is none. While streaming it
        // is never null, because a placeholder or loading item was just appended.
        val firstResponsePosition = result
            .indexOfFirst { item -> item !is UserQuery }
            .takeIf { it >= 0 }

        val finalItems = result

        return ChatHistoryCompactor.trimContext(
            items = finalItems,
            roundStreaming = roundStreaming,
            contentStartIndex = firstResponsePosition,
            protectedItems = mainItems,
            processContentItems = subItems,
        )
    }

    /**
     * Returns the ids of outcome rows to render. A row without a task id is accepted directly. For
     * each task id, one row is kept: the first one seen, replaced only by a later row that has a
     * video URL when the kept row lacks one. Example: rows r1 (no video), r2 (video), r3 (video)
     * for task T keep r2. Both AIContent messages and ToolGroup leaders are checked.
     */
    private fun collectOutcomeIds(displayItems: List<DisplayItem>): Set<String> {
        val latestIds = linkedSetOf<String>()
        val latestVideoTaskRows = linkedMapOf<String, ChatMessage>()
        displayItems.forEach { item ->
            when (item) {
                is DisplayItem.AIContent -> {
                    addVideoOutcome(latestIds, latestVideoTaskRows, item.msg)
                }

                is DisplayItem.ToolGroup -> {
                    addVideoOutcome(latestIds, latestVideoTaskRows, item.leader)
                }

                else -> {}
            }
        }
        return latestIds + latestVideoTaskRows.values.map { it.id }
    }

    private fun addVideoOutcome(
        accepted: MutableSet<String>,
        latestVideoTaskRows: MutableMap<String, ChatMessage>,
        message: ChatMessage,
    ) {
        if (!message.isOfficialVideoOutcomeRow) {
            return
        }
        // A blank task id is treated the same as a missing one.
        val taskId = message.videoOutcomeTaskId?.takeIf { it.isNotBlank() }
        if (taskId == null) {
            accepted.add(message.id)
            return
        }
        val existing = latestVideoTaskRows[taskId]
        if (existing == null) {
            latestVideoTaskRows[taskId] = message
        } else {
            val hasVideo = VideoUrlChecker.hasVideoUrl(message.content)
            val existingHasVideo = VideoUrlChecker.hasVideoUrl(existing.content)
            if (hasVideo && !existingHasVideo) {
                latestVideoTaskRows[taskId] = message
            }
        }
    }

    /**
     * Reads tool_order from the leader's metadata. Any Number is converted with toInt, and a
     * missing or non-numeric value gives null.
     */
    private fun getToolOrder(item: DisplayItem.ToolGroup): Int? =
        (item.leader.metadata?.get("tool_order") as? Number)?.toInt()

    private fun buildToolItem(
        step: ToolBlockStep.Tool,
        progressEntries: List<ToolProgressEntry>?,
        toolStartedAt: Long,
        aggregated: Boolean
    ): ContentItem.Tool {
        val info = ToolCallResolver.of(step)
        val result = step.result
        // A supplier count is computed only for a finished product_supplier_search step that has a
        // result.
        val requestedSlotNum = if (info.name != "product_supplier_search" || !step.finished || result == null) {
            null
        } else {
            // If the content is not valid JSON, parsed is null and only the ext values are used.
            val parsed = runCatching { JSON.parseObject(result.content) }.getOrNull()
            // Collects candidates from ext and from the parsed content, under both key spellings,
            // and keeps only whole numbers. The count is used only if all candidates agree and the
            // value is at least 2. Example: 3 and 3.0 give 3; 3 and 4 give null; 2.5 is dropped.
            listOfNotNull(
                result.ext?.get("supplierCount"),
                result.ext?.get("supplier_count"),
                parsed?.get("supplierCount"),
                parsed?.get("supplier_count"),
            )
                .mapNotNull { it as? Number }
                .filter { it.toInt().toDouble() == it.toDouble() }
                .map { it.toInt() }
                .distinct()
                .singleOrNull()
                ?.takeIf { it >= 2 }
        }

        // The tool is marked interrupted for an error result or an ABORTED status. Artifact paths
        // are extracted only for apply_patch and present_files results.
        return ContentItem.Tool(
            name = info.name,
            args = info.arguments as Map<String, Any>,
            items = ToolMessageParser.buildToolMessages(step, progressEntries, toolStartedAt, aggregated),
            stableId = step.call.id,
            finished = step.finished,
            interrupted = ToolCallResolver.isErrorResult(result) || result?.status == Status.ABORTED,
            artifactPaths = if (result != null && info.name in setOf("apply_patch", "present_files")) {
                ArtifactExtractor.extractFromToolResult(result).map { it.resolvedPath }
            } else {
                emptyList()
            },
            supplierCount = requestedSlotNum,
        )
    }
}
