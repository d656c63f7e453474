/*
 * Turns a flat list of SDK chat messages into display rounds. The messages are first partitioned
 * into groups, and each group becomes a list of display items. Each round's items are then built
 * into chat list items, with an optional agent header and one shared item context. Rounds that are
 * not streaming also get an artifact card and a message toolbar. Slot items gathered from every
 * round so far accumulate in one map that the item builder reads. Agent snapshots are recorded per
 * round key and returned with the rounds.
 */
package unnamed

import com.galnetra.work.aichat.components.markdown.items.slot.SlotItem
import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.aichat.model.ChatRound
import com.galnetra.work.aichat.model.DisplayItem
import com.galnetra.work.aichat.model.ItemContext
import com.galnetra.work.aichat.model.ToolBlockStep
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Role

/**
 * Assembles display rounds from SDK messages.
 */
internal class ChatRoundBuilder {

    /**
     * One item builder instance is reused for every round of every call.
     */
    private val itemBuilder = ChatItemBuilder()

    fun buildRounds(
        sdkMessages: List<ChatMessage>,
        context: ChatRoundBuildContext,
        resolveWorkspaceRoot: () -> String?,
    ): ChatRoundsResult {
        val rounds = mutableListOf<ChatRound>()
        val agentsByKey = mutableMapOf<String, AgentCatalog.Entry>()
        val stoppedKeys = context.stoppedTurnKeys
        val partitions = MessageGrouper.groupMessages(sdkMessages)
        val roundDisplayItems = partitions.mapIndexed { index, partition ->
            val isLast = index == partitions.lastIndex
            // Forced collapse applies only to the final partition, and only while the session
            // streams and that partition has no roundId. With three partitions during streaming
            // and no roundId on the last, only index 2 is collapsed.
            val forceCollapsed = context.isSessionStreaming && isLast && partition.roundId == null
            val displayItems = ChatDisplayBuilder.buildDisplayItems(partition.messages, forceCollapsed)
            val firstUser = displayItems.filterIsInstance<DisplayItem.UserMessage>().firstOrNull()?.msg
            // The round key falls back from roundId to the first user message's uniqueId, then to
            // its id. It can still be null here.
            val key = partition.roundId ?: firstUser?.uniqueId ?: firstUser?.id
            key to displayItems
        }
        val sourceSlotMap = mutableMapOf<String, SlotItem>()
        roundDisplayItems.forEachIndexed { index, (roundKey, displayItems) ->
            val isLast = index == roundDisplayItems.lastIndex
            // Only the last round can be streaming, and a null key does not exclude it.
            val isStreamingRound = isLast &&
                context.isSessionStreaming &&
                // A round keyed with the "round_unresolved_tool:" prefix is a synthetic
                // trailing round, so it never counts as a live streaming round.
                (roundKey == null || !roundKey.startsWith("round_unresolved_tool:"))
            // Without a key, the hash of the display items becomes the round id, and also the key
            // for the stopped-turn lookup and the agent snapshot.
            val safeRoundKey = roundKey ?: displayItems.hashCode().toString()
            // The filtered list drives rendering, agent id, session ids, artifacts and the
            // toolbar. The unfiltered displayItems still feed request ids, agent snapshots and
            // slot collection.
            val chatDisplayItems = ChatDisplayMapper.filterReasoningItems(displayItems)
            // The stopped check uses the last user message's requestId, so a round with several
            // user turns is judged by its latest one.
            val latestRequestId = displayItems
                .filterIsInstance<DisplayItem.UserMessage>()
                .lastOrNull()
                ?.msg
                ?.requestId
            val agentSnapshot = AgentCatalog.Entry.create(
                displayItems,
                isStopped = StoppedTurnStore.isTurnStopped(stoppedKeys, safeRoundKey, latestRequestId),
            )
            // Entry.create may return null, and such a round leaves no entry in agentsByKey.
            if (agentSnapshot != null) {
                agentsByKey[safeRoundKey] = agentSnapshot
            }
            // Collect the slot items carried in this round's messages.
            collectSlotItems(displayItems, sourceSlotMap)
            // Slot items of the round's tool groups.
            WorkflowToolMessageBuilder.collectWorkflowContentSlots(
                displayItems.filterIsInstance<DisplayItem.ToolGroup>(),
            ).forEach { (id, slot) -> sourceSlotMap[id] = slot }
            // sourceSlotMap persists across rounds, so this round's items can resolve slots from
            // itself and from every earlier round. A later slot with the same id overwrites an
            // earlier one.
            val sessionItems = itemBuilder.buildItems(
                displayItems = chatDisplayItems,
                linkType = context.linkType,
                resolveWorkspaceRoot = resolveWorkspaceRoot,
                roundStreaming = isStreamingRound,
                contentSlots = sourceSlotMap,
            ).toMutableList()
            val agentId = findAgentId(chatDisplayItems)
            val agentMember = agentId?.let { context.agentsById[it] }
            if (agentMember != null) {
                // The header goes before the first item that is not a UserQuery, so it lands right
                // after any leading queries. If every item is a UserQuery, no header is added. Its
                // name falls back to the agent id when the name is blank.
                val insertIndex = sessionItems.indexOfFirst { it !is UserQuery }
                if (insertIndex >= 0) {
                    sessionItems.add(
                        insertIndex,
                        AgentHeaderItem(
                            agentId = agentMember.id,
                            agentName = agentMember.name.ifBlank { agentMember.id },
                            avatarUrl = agentMember.avatarUrl,
                            avatar = agentMember.avatar,
                            agentType = agentMember.agentType,
                        ),
                    )
                }
            }
            val firstUserMessage = displayItems.filterIsInstance<DisplayItem.UserMessage>().firstOrNull()?.msg
            val firstAssistantMessage = findFirstMessage(chatDisplayItems)
            // session 级上游键：优先取 AI 消息的 requestId，其次取 user 消息的；都为空时用空串。
            val sessionRole = firstNonBlank(firstAssistantMessage?.requestId, firstUserMessage?.requestId).orEmpty()
            // This comes only from the first non-user message. When there is none, sessionUnique
            // is an empty string.
            val sessionUnique = firstMessageId(firstAssistantMessage).orEmpty()
            // sessionUnique is the resolved session id (via firstMessageId above); only
            // sessionRole comes from the requestId chain.
            val sharedContext = ItemContext(sessionRole, context.conversationId, sessionUnique, isStreamingRound)
            // Every ChatItem in the round gets the same ItemContext instance. The card and toolbar
            // added below are given that same instance explicitly.
            sessionItems.forEach { if (it is ChatItem) it.itemContext = sharedContext }
            // The artifact card and toolbar are added only to rounds that are not streaming, and
            // always after all other items.
            if (!isStreamingRound) {
                val artifacts = ArtifactCollector.collect(chatDisplayItems)
                if (artifacts.isNotEmpty()) {
                    sessionItems.add(ArtifactCardItem(safeRoundKey, artifacts).also { it.itemContext = sharedContext })
                }
                val toolbarTarget = findLastAssistantMessage(chatDisplayItems)
                if (toolbarTarget != null) {
                    // The toolbar needs the matching SDK message; without one, no toolbar is
                    // added. Its first id is messageId, falling back to id, and a blank agentId
                    // becomes null.
                    val sourceMessage = ChatDisplayMapper.findSourceMessage(toolbarTarget, sdkMessages)
                    if (sourceMessage != null) {
                        sessionItems.add(
                            MessageToolbarItem(
                                sourceMessage.messageId ?: sourceMessage.id,
                                sourceMessage.id,
                                sourceMessage.agentId?.takeIf { it.isNotBlank() },
                                sourceMessage.userFeedback,
                            ).also { it.itemContext = sharedContext },
                        )
                    }
                }
            }
            rounds.add(ChatRound(id = safeRoundKey, items = sessionItems))
        }
        return ChatRoundsResult(rounds, agentsByKey)
    }

    /** Walk display items and collect the slot items found in the assistant messages' ext. */
    private fun collectSlotItems(
        displayItems: List<DisplayItem>,
        destination: MutableMap<String, SlotItem>,
    ) {
        // Slots are written in display order, so a later message's slot replaces an earlier one
        // with the same id.
        fun putSlots(message: ChatMessage) {
            SourcingResponseParser.collectContentSlots(message.ext).forEach { (id, slot) -> destination[id] = slot }
        }
        displayItems.forEach { item ->
            when (item) {
                is DisplayItem.AIContent -> if (item.msg.role == Role.ASSISTANT) putSlots(item.msg)
                is DisplayItem.ToolGroup -> {
                    if (item.leader.role == Role.ASSISTANT) putSlots(item.leader)
                    // Tool results are scanned whatever their role, unlike the leader and
                    // AIContent, which must be assistant messages.
                    item.steps.filterIsInstance<ToolBlockStep.Tool>().mapNotNull { it.result }.forEach { putSlots(it) }
                }
                is DisplayItem.UserMessage -> Unit
            }
        }
    }

    /**
     * Null and whitespace-only values are both skipped. The result is null when every argument is
     * skipped.
     */
    private fun firstNonBlank(vararg ids: String?): String? =
        ids.firstOrNull { !it.isNullOrBlank() }

    /**
     * Keeps the last eligible message: a non-streaming assistant message with non-blank text. That
     * is either an AIContent, or a ToolGroup leader whose own text or any Content step is
     * non-blank. For example, with [AIContent "hi", ToolGroup whose leader is empty and which has
     * only Tool steps], the AIContent message is returned.
     */
    private fun findLastAssistantMessage(items: List<DisplayItem>): ChatMessage? =
        items.asSequence().mapNotNull { item ->
            val message: ChatMessage
            val isEligible = when (item) {
                is DisplayItem.AIContent -> {
                    message = item.msg
                    item.msg.content.trim().isNotEmpty()
                }
                is DisplayItem.ToolGroup -> {
                    message = item.leader
                    if (message.role != Role.ASSISTANT) return@mapNotNull null
                    // 工具类消息只在 leader 或某个 Content step 有正文时才可作为源消息。
                    val hasContent = message.content.trim().isNotEmpty() ||
                        item.steps.any { it is ToolBlockStep.Content && it.text.trim().isNotEmpty() }
                    hasContent
                }
                is DisplayItem.UserMessage -> return@mapNotNull null
            }
            // AIContent role and streaming are only checked here, so a non-assistant or streaming
            // AIContent is dropped at this point.
            message.takeIf { it.role == Role.ASSISTANT && !it.streaming && isEligible }
        }.lastOrNull()

    /**
     * Returns null for a null message or when all five ids are blank.
     */
    private fun firstMessageId(message: ChatMessage?): String? =
        // 来源链：messageId -> uniqueId -> clientId -> serverId -> id。
        firstNonBlank(
            message?.messageId,
            message?.uniqueId,
            message?.clientId,
            message?.serverId,
            message?.id,
        )

    /**
     * The first assistant message with a non-blank agentId, in display order, wins. In a
     * ToolGroup, the leader is checked before its reasoning messages. Tool step results are never
     * consulted.
     */
    private fun findAgentId(items: List<DisplayItem>): String? =
        items.firstNotNullOfOrNull { item ->
            val messages = when (item) {
                is DisplayItem.AIContent -> listOf(item.msg)
                is DisplayItem.ToolGroup -> listOf(item.leader) + item.reasoningMessages
                is DisplayItem.UserMessage -> emptyList()
            }
            messages.firstOrNull { it.role == Role.ASSISTANT && !it.agentId.isNullOrBlank() }?.agentId
        }

    /**
     * Takes the first non-user item's message. That is an AIContent message of any role, a
     * ToolGroup leader unless it is a user message, or else that group's first tool result. For
     * example, a ToolGroup led by a user message with one tool result yields that result.
     */
    private fun findFirstMessage(items: List<DisplayItem>): ChatMessage? =
        items.firstNotNullOfOrNull { item ->
            when (item) {
                is DisplayItem.UserMessage -> null
                is DisplayItem.AIContent -> item.msg
                is DisplayItem.ToolGroup -> item.leader.takeIf { it.role != Role.USER }
                    ?: item.steps.filterIsInstance<ToolBlockStep.Tool>().firstNotNullOfOrNull { it.result }
            }
        }

}
