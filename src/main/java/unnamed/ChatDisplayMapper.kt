/*
 * Splits chat messages into ordered display fragments and maps fragments back to their source.
 * mergeAssistantRuns cuts the list at user messages and hands each run of other messages to
 * expandAssistantMessages. That method turns assistant messages into reasoning, content and tool
 * fragments built by buildDisplayMessage, gives each an Entry sort key and sorts them by segment
 * order. Each fragment records its source id under LOCAL_MESSAGE_ID_KEY, which sourceMessageId and
 * findSourceMessage read to resolve a fragment to the original message. filterReasoningItems
 * separately reorders already-built display items when none of them carries reasoning.
 */
package unnamed

import com.galnetra.work.aichat.model.DisplayItem
import com.galnetra.work.aichat.model.ToolBlockStep
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.MessageDisplaySegmentModel
import com.galnetra.work.sdk.aichat.model.Role
import com.galnetra.work.sdk.aichat.model.ToolCallSpec

import java.util.Comparator

internal object ChatDisplayMapper {
    /**
     * Metadata key under which buildDisplayMessage stores the source message id; sourceMessageId
     * reads it back for ids starting with "display:".
     */
    const val LOCAL_MESSAGE_ID_KEY = "work_display_source_local_message_id"

    /**
     * Sort key for one display fragment. anchor is the rank of a segment order among all distinct
     * orders in the run, and placement puts an entry before (-1), among (0) or after (1) the
     * segments at that rank. row is the source message index, and sequence is the entry count at
     * insertion, which makes every key unique.
     */
    data class Entry(
        val anchor: Int,
        val placement: Int,
        val row: Int,
        val sequence: Int,
        val message: ChatMessage,
    )

    /**
     * Base of the comparator chain; each wrapper below consults its own field only when every
     * earlier comparison ties.
     */
    private class AnchorComparator : Comparator<Entry> {
        override fun compare(o1: Entry, o2: Entry): Int {
            return o1.anchor.compareTo(o2.anchor)
        }
    }

    private class PlacementComparator(
        private val previous: Comparator<Entry>,
    ) : Comparator<Entry> {

        override fun compare(o1: Entry, o2: Entry): Int {
            return previous.compare(o1, o2).takeIf { it != 0 }
                ?: o1.placement.compareTo(o2.placement)
        }
    }

    private class RowComparator(
        private val previous: Comparator<Entry>,
    ) : Comparator<Entry> {

        override fun compare(o1: Entry, o2: Entry): Int {
            return previous.compare(o1, o2).takeIf { it != 0 }
                ?: o1.row.compareTo(o2.row)
        }
    }

    /**
     * Orders the reasoning segments of a group by their order value before their texts are joined
     * into a key.
     */
    private class SegmentOrderComparator : Comparator<MessageDisplaySegmentModel> {
        override fun compare(o1: MessageDisplaySegmentModel, o2: MessageDisplaySegmentModel): Int {
            return o1.order.compareTo(o2.order)
        }
    }

    private class SequenceComparator(
        private val previous: Comparator<Entry>,
    ) : Comparator<Entry> {

        override fun compare(o1: Entry, o2: Entry): Int {
            return previous.compare(o1, o2).takeIf { it != 0 }
                ?: o1.sequence.compareTo(o2.sequence)
        }
    }

    /**
     * Collects every non-user message into the current run and flushes it through
     * expandAssistantMessages whenever a user message arrives, so user messages stay in place and
     * each run is expanded on its own. Example: [A1, A2, U, A3] becomes expand([A1, A2]), U,
     * expand([A3]). An empty run expands to an empty list.
     */
    fun mergeAssistantRuns(messages: List<ChatMessage>): List<ChatMessage> {
        val result = mutableListOf<ChatMessage>()
        val assistantRun = mutableListOf<ChatMessage>()

        messages.forEach { message ->
            if (message.role == Role.USER) {
                result += expandAssistantMessages(assistantRun)
                assistantRun.clear()
                result += message
            } else {
                assistantRun += message
            }
        }
        // Flushes the run after the last user message, or the whole list if it holds no user
        // message.
        result += expandAssistantMessages(assistantRun)

        return result
    }

    /**
     * Returns the run unchanged unless at least one assistant message has resolvedReasoning.
     * Otherwise every message becomes keyed entries, the entries are sorted, and adjacent
     * reasoning fragments are merged.
     */
    fun expandAssistantMessages(messages: List<ChatMessage>): List<ChatMessage> {
        // Without assistant reasoning, even messages that have display segments stay unsplit.
        if (
            messages.any {
                it.role == Role.ASSISTANT && it.resolvedReasoning != null
            }.not()
        ) {
            return messages
        }

        val entries = mutableListOf<Entry>()
        // Keys are source id plus reasoning text. A message without reasoning segments gets a
        // restored reasoning fragment only if its key is not yet here, which drops reasoning
        // already shown by segments of the same source id, as well as repeats among messages
        // sharing an id.
        val emittedReasoningKeys = mutableSetOf<String>()
        val reasoningMessages = messages
            .filter { message -> message.displaySegments.any { it.kind == "reasoning" } }
        // Messages that own reasoning segments register their resolvedReasoning under their id.
        reasoningMessages
            .forEach { message ->
                val reasoning = message.resolvedReasoning ?: return@forEach
                emittedReasoningKeys += buildReasoningKey(message, reasoning)
            }

        // Also mark the reasoning already carried by the segments of each source message.
        reasoningMessages
            .groupBy { it.messageId ?: it.id }
            .forEach { (key, group) ->
                emittedReasoningKeys +=
                    "$key\u0000${group.flatMap { it.displaySegments }.filter { it.kind == "reasoning" }.distinctBy { it.id }.sortedWith(SegmentOrderComparator()).joinToString("") { it.text }}"
            }
        // Distinct segment orders of the whole run, sorted numerically. segmentPlans maps each
        // order to its rank, so orders 10, 30, 20 give 10→0, 20→1, 30→2, and anchors stay dense
        // whatever the raw values.
        val assistantOrders = messages
            .asSequence()
            .flatMap { it.displaySegments.asSequence() }
            .map { it.order }
            .distinct()
            .sortedBy { it.toDouble() }
            .toList()
        val segmentPlans = assistantOrders
            .mapIndexed { index, order -> order to index }
            .toMap()

        // The loop index serves as the entry row, keeping source order as the tie-break inside one
        // anchor and placement.
        messages.forEachIndexed { anchor, message ->
            val segments = message.displaySegments
            val ownOrder = segments.minOfOrNull { it.order }
            // A message without segments borrows the smallest order of the next message that has
            // any, so it sorts just before that message's fragments.
            val firstOrder =
                ownOrder
                    ?: messages.asSequence().drop(anchor + 1).mapNotNull { next ->
                        next.displaySegments.minOfOrNull { it.order }
                    }.firstOrNull()
            // Falls back to the last rank when no later message has segments, and to 0 when the
            // run has no segments at all.
            val leadingAnchor = (firstOrder ?: assistantOrders.lastOrNull())?.let(segmentPlans::get) ?: 0
            // -1 sorts before the fragments at the first order, 1 sorts after the last rank when
            // nothing follows, and 0 applies when there are no orders. Example: with orders [10,
            // 20], a segment-less message followed by one whose segments start at 20 gets anchor 1
            // and placement -1, ahead of that message's placement-0 fragments.
            val leadingRow = if (assistantOrders.isEmpty()) 0 else if (firstOrder == null) 1 else -1
            // Non-assistant messages are kept whole; those with their own segments sit among the
            // fragments of their first order.
            if (message.role != Role.ASSISTANT) {
                entries.add(
                    Entry(
                        anchor = leadingAnchor,
                        placement = if (ownOrder != null) 0 else leadingRow,
                        row = anchor,
                        sequence = entries.count(),
                        message = message,
                    ),
                )
                return@forEachIndexed
            }

            val hasReasoningSegment = segments.any { it.kind == "reasoning" }
            // A message without reasoning segments can still show its resolvedReasoning as a
            // restored fragment at its leading position.
            if (!hasReasoningSegment) {
                message.resolvedReasoning?.let { reasoning ->
                    val reasoningKey = buildReasoningKey(message, reasoning)
                    // add returns false for a key already present, so each pair of source id and
                    // reasoning text is restored at most once.
                    if (emittedReasoningKeys.add(reasoningKey)) {
                        entries.add(
                            Entry(
                                anchor = leadingAnchor,
                                placement = leadingRow,
                                row = anchor,
                                sequence = entries.count(),
                                message = buildDisplayMessage(
                                    source = message,
                                    displayId = "${message.id}:restored",
                                    text = reasoning,
                                    isReasoningSegment = true,
                                ),
                            ),
                        )
                    }
                }
            }

            val contentSegments = segments.filter { it.kind == "content" }
            val contentPrefix = contentSegments.joinToString("") { it.text }
            // True when the full content begins with the joined content segments. The segments
            // then keep their own texts, and the last one also takes the rest of the content.
            val appendContentTail = message.content.startsWith(contentPrefix)
            segments.forEach { segment ->
                val segmentAnchor = segmentPlans[segment.order] ?: leadingAnchor
                // Segments of any other kind produce no entry.
                when (segment.kind) {
                    "reasoning" -> {
                        entries.add(
                            Entry(
                                anchor = segmentAnchor,
                                placement = 0,
                                row = anchor,
                                sequence = entries.count(),
                                message = buildDisplayMessage(
                                    source = message,
                                    displayId = segment.id,
                                    text = segment.text,
                                    isReasoningSegment = true,
                                ),
                            ),
                        )
                    }

                    "content" -> {
                        val isFirstContent = segment.id == contentSegments.firstOrNull()?.id
                        val isLastContent = segment.id == contentSegments.lastOrNull()?.id
                        // Example: segments "Hel" and "lo" with content "Hello world" give "Hel"
                        // and "lo world". If the content were "Hi", the first segment shows "Hi"
                        // and the second stays empty and is skipped.
                        val content =
                            if (appendContentTail) {
                                segment.text + if (isLastContent) message.content.removePrefix(contentPrefix) else ""
                            } else if (isFirstContent) {
                                message.content
                            } else {
                                ""
                            }

                        // Empty fragments are dropped. In append mode only the last content
                        // fragment may carry attachments; in the other mode the flag is true for
                        // each fragment.
                        if (content.isNotEmpty()) {
                            entries.add(
                                Entry(
                                    anchor = segmentAnchor,
                                    placement = 0,
                                    row = anchor,
                                    sequence = entries.count(),
                                    message = buildDisplayMessage(
                                        source = message,
                                        displayId = segment.id,
                                        text = content,
                                        attachments = isLastContent || !appendContentTail,
                                    ),
                                ),
                            )
                        }
                    }

                    "tools" -> {
                        // Only the calls this segment lists go into its fragment; a segment whose
                        // ids match no call adds nothing.
                        val toolCalls = (message.toolCalls ?: emptyList())
                            .filter { it.id in segment.toolCallIds }

                        if (toolCalls.isNotEmpty()) {
                            entries.add(
                                Entry(
                                    anchor = segmentAnchor,
                                    placement = 0,
                                    row = anchor,
                                    sequence = entries.count(),
                                    message = buildDisplayMessage(
                                        source = message,
                                        displayId = segment.id,
                                        calls = toolCalls,
                                        attachments = false,
                                    ),
                                ),
                            )
                        }
                    }
                }
            }

            // Fallback entries are anchored after the message's last segment.
            val lastSegmentOrder = segments.maxOfOrNull { it.order }
            // Content without any content segment becomes one fragment. It goes after the
            // message's own segments (placement 1 at the rank of its largest order), or at the
            // leading position when the message has no segments.
            val tailContentEntry = if (contentSegments.isEmpty() && message.content.isNotEmpty()) {
                Entry(
                    anchor =
                        lastSegmentOrder?.let(segmentPlans::get)
                            ?: leadingAnchor,
                    placement =
                        if (lastSegmentOrder != null) {
                            1
                        } else {
                            leadingRow
                        },
                    row = anchor,
                    sequence = entries.count(),
                    message = buildDisplayMessage(
                        source = message,
                        displayId = "${message.id}:content",
                        text = message.content,
                    ),
                )
            } else {
                null
            }
            tailContentEntry?.let(entries::add)

            // Calls not named by any segment are gathered into one trailing fragment, placed like
            // the tail content.
            val trailingCalls = (message.toolCalls ?: emptyList()).filterNot { it.id in segments.flatMap { segment -> segment.toolCallIds }.toSet() }
            if (trailingCalls.isNotEmpty()) {
                entries.add(
                    Entry(
                        anchor =
                            lastSegmentOrder?.let(segmentPlans::get)
                                ?: leadingAnchor,
                        placement =
                            if (lastSegmentOrder != null) {
                                1
                            } else {
                                leadingRow
                            },
                        row = anchor,
                        sequence = entries.count(),
                        message = buildDisplayMessage(
                            source = message,
                            displayId = "${message.id}:tools",
                            calls = trailingCalls,
                            attachments = false,
                        ),
                    ),
                )
            }

            // A message with no segments, reasoning, content or calls is kept whole only if it
            // carries attachments, ref cards or ext; otherwise it adds no entry.
            if (
                segments.isEmpty() &&
                message.resolvedReasoning == null &&
                message.content.isEmpty() &&
                trailingCalls.isEmpty() &&
                (
                    !message.attachments.isNullOrEmpty() ||
                        !message.refCards.isNullOrEmpty() ||
                        message.ext != null
                    )
            ) {
                entries.add(
                    Entry(
                        anchor = leadingAnchor,
                        placement = leadingRow,
                        row = anchor,
                        sequence = entries.count(),
                        message = message,
                    ),
                )
            }
        }
        // Entries sort by anchor, then placement, then row, then sequence; sequence is unique, so
        // the order is total.
        val sequenceComparator = SequenceComparator(RowComparator(PlacementComparator(AnchorComparator())))

        return buildList {
            // Merge consecutive reasoning display fragments into a single message.
            val flushed = mutableListOf<ChatMessage>()
            // Adjacent reasoning fragments merge into the first one, even across source messages.
            // The merged fragment keeps the first one's id and takes the later fragment's
            // streaming flag.
            for (entry in entries.sortedWith(sequenceComparator)) {
                val msg = entry.message
                val last = flushed.lastOrNull()
                if (
                    msg.isReasoningDisplaySegment &&
                    last != null &&
                    last.isReasoningDisplaySegment
                ) {
                    // Merge into the previous reasoning fragment, update its rendered reasoning.
                    val merged = last.copy(
                        reasoning = (last.resolvedReasoning ?: "") + (msg.resolvedReasoning ?: ""),
                        streaming = msg.streaming,
                    )
                    // Replaces the previous fragment in place, so a third adjacent reasoning
                    // fragment merges into the combined one.
                    flushed[flushed.lastIndex] = merged
                } else {
                    flushed.add(msg)
                }
            }

            // Only the last reasoning fragment may keep streaming.
            flushed.forEachIndexed { index, message ->
                add(
                    if (
                        message.isReasoningDisplaySegment &&
                            index != flushed.lastIndex
                    ) {
                        // A reasoning fragment keeps its streaming flag only when it ends the
                        // whole list; any earlier one is forced to false.
                        message.copy(
                            streaming = false,
                        )
                    } else {
                        message
                    },
                )
            }
        }
    }

    /**
     * Same shape as the group keys built in expandAssistantMessages: source id, a NUL separator,
     * then the reasoning text.
     */
    private fun buildReasoningKey(
        message: ChatMessage,
        reasoning: String,
    ): String {
        return "${message.messageId ?: message.id}\u0000$reasoning"
    }

    /**
     * Returns items unchanged if any carries reasoning or none is a tool group. Otherwise it moves
     * user messages first and tool groups second, each keeping its relative order. Example: [AI,
     * User, Tool] becomes [User, Tool, AI].
     */
    fun filterReasoningItems(items: List<DisplayItem>): List<DisplayItem> {
        val hasReasoning = items.any { item ->
            when (item) {
                is DisplayItem.AIContent -> item.msg.resolvedReasoning != null
                is DisplayItem.ToolGroup ->
                    item.leader.resolvedReasoning != null ||
                        item.steps.any { step -> step is ToolBlockStep.Reasoning }
                is DisplayItem.UserMessage -> false
            }
        }
        if (hasReasoning) return items
        if (items.none { it is DisplayItem.ToolGroup }) return items

        // User messages first, then tool groups, then everything else.
        return items.filter { it is DisplayItem.UserMessage } +
            items.filter { it is DisplayItem.ToolGroup } +
            items.filter { it !is DisplayItem.UserMessage && it !is DisplayItem.ToolGroup }
    }

    /**
     * Copies the source with id, messageId and clientId set to "display:" plus displayId, so
     * fragments of one message get distinct ids. Reasoning fragments keep their text in reasoning
     * with empty content and carry the is_reasoning_segment flag. Attachments and ref cards
     * survive only on non-reasoning fragments that have text and the attachments flag, so tool
     * fragments never carry them. toolCalls is replaced by calls, so content fragments carry none.
     */
    fun buildDisplayMessage(
        source: ChatMessage,
        displayId: String,
        text: String = "",
        isReasoningSegment: Boolean = false,
        calls: List<ToolCallSpec>? = null,
        attachments: Boolean = true,
    ): ChatMessage {
        // The source id is recorded so the fragment maps back to it. The reasoning and
        // display_segments metadata keys are removed, and displaySegments is emptied on the copy.
        val localMessageId = source.id
        return source.copy(
            id = "display:$displayId",
            messageId = "display:$displayId",
            clientId = "display:$displayId",
            content = if (isReasoningSegment) "" else text,
            toolCalls = calls,
            metadata =
                (source.metadata ?: emptyMap())
                    .minus("reasoning")
                    .minus("display_segments")
                    .plus(
                        if (isReasoningSegment) {
                            mapOf("is_reasoning_segment" to true)
                        } else {
                            emptyMap()
                        },
                    )
                    .plus(LOCAL_MESSAGE_ID_KEY to localMessageId),
            attachments = if (isReasoningSegment || text.isEmpty() || !attachments) null else source.attachments,
            refCards = if (isReasoningSegment || text.isEmpty() || !attachments) null else source.refCards,
            ext = if (isReasoningSegment) null else source.ext,
            reasoning = if (isReasoningSegment) text else null,
            displaySegments = emptyList(),
        )
    }

    /**
     * Ids not starting with "display:" are already source ids. Display ids resolve through the
     * metadata key and fall back to the display id when that entry is missing or not a String.
     */
    fun sourceMessageId(message: ChatMessage): String {
        if (!message.id.startsWith("display:")) return message.id
        val metadata = message.metadata
        return metadata?.get(LOCAL_MESSAGE_ID_KEY) as? String ?: message.id
    }

    /**
     * Matches on both id and conversationId, returning the first such message or null.
     */
    fun findSourceMessage(
        displayMessage: ChatMessage,
        messages: List<ChatMessage>,
    ): ChatMessage? =
        sourceMessageId(displayMessage).let { localId ->
            messages.find { message ->
                message.id == localId &&
                    message.conversationId == displayMessage.conversationId
            }
        }
}
