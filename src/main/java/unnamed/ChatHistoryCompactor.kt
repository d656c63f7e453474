/*
 * Rewrites a chat item list for display by folding reasoning, group and tool-aggregate items into
 * compact containers. Outside streaming, trimContext replaces the span from the earliest special
 * item (or an earlier content start) to the last special or process-content item with one compact
 * GroupItem, and places the protected items from that span right after it. During streaming,
 * compactStreamingRound flattens groups and batches each run of consecutive special items into a
 * ProcessSegmentItem, closing a batch when ordinary content follows. Both paths pass collapsed
 * members through normalizeChatItem.
 */
package unnamed

internal object ChatHistoryCompactor {
    /**
     * Collapses the items from the first special item up to the last special or process-content item
     * into one compact group, keeping protected items right after it.
     */
    fun trimContext(
        items: List<ChatItem2>,
        roundStreaming: Boolean,
        contentStartIndex: Int? = null,
        protectedItems: Set<ChatItem2> = emptySet(),
        processContentItems: Set<ChatItem2> = emptySet(),
    ): List<ChatItem2> {
        // Streaming rounds ignore contentStartIndex and both item sets.
        if (roundStreaming) {
            return compactStreamingRound(items)
        }

        // Without any special item there is nothing to collapse, so the input list is returned
        // unchanged.
        val startIndex = items.indexOfFirst { isSpecialItem(it) }.takeIf { it >= 0 } ?: return items
        // contentStartIndex can only move the section start earlier; for example, a first special
        // item at 3 and contentStartIndex 1 give sectionStart 1, while contentStartIndex 5 is
        // ignored.
        val sectionStart = minOf(startIndex, contentStartIndex ?: startIndex)
        // A special item exists here, so this is at least startIndex + 1 and the section holds at
        // least one item.
        val endIndexExclusive = items.indexOfLast { isSpecialItem(it) || it in processContentItems } + 1
        val sectionItems = items.subList(sectionStart, endIndexExclusive)
        // Protected items keep their relative order and end up after the compact group instead of
        // inside it.
        val protectedSectionItems = sectionItems.filter { it in protectedItems }
        // Groups are unwrapped one level, hidden items are dropped and every remaining item is
        // normalized.
        val flattenedItems = sectionItems
            .filterNot { it in protectedItems }
            .flatMap { item ->
                when (item) {
                    is GroupItem -> item.items
                    is HiddenItem -> emptyList()
                    else -> listOf(item)
                }
            }
            .map { normalizeChatItem(it) }

        // For example, a section of only hidden and protected items is removed, and just the
        // protected items stay in its place.
        if (flattenedItems.isEmpty()) {
            return items.take(sectionStart) + protectedSectionItems + items.drop(endIndexExclusive)
        }

        // The compact group counts as running if any original group in the section was running.
        val hasRunningGroup = sectionItems
            .filterIsInstance<GroupItem>()
            .any { it.isRunning }

        return items.take(sectionStart) +
            GroupItem(
                isRunning = hasRunningGroup,
                compact = true,
                hideTitle = true,
                items = flattenedItems,
            ) +
            protectedSectionItems +
            items.drop(endIndexExclusive)
    }

    private fun isSpecialItem(item: ChatItem2): Boolean {
        return item is ReasoningItem || item is GroupItem || item is ToolAggregateGroupItem
    }

    // Gathers consecutive special items of a streaming round into typing items.
    private fun compactStreamingRound(items: List<ChatItem2>): List<ChatItem2> {
        val result = mutableListOf<ChatItem2>()
        val pending = mutableListOf<ChatItem2>()

        fun flushPending(
            output: MutableList<ChatItem2>,
            autoClosed: Boolean,
            showsLoadingDots: Boolean = false,
        ) {
            if (pending.isEmpty()) return
            // When content follows the run, every member is normalized; otherwise only reasoning
            // items before the last member are, so the newest member stays as it arrived.
            output.add(
                ProcessSegmentItem(
                    members = pending.mapIndexed { index, item ->
                        if (autoClosed || (item is ReasoningItem && index < pending.lastIndex)) {
                            normalizeChatItem(item)
                        } else {
                            item
                        }
                    },
                    closed = autoClosed,
                    showsLoadingDots = showsLoadingDots,
                )
            )
            pending.clear()
        }

        // Groups are flattened first so their members join the same pending run as neighbouring
        // special items.
        items
            .flatMap { item -> if (item is GroupItem) item.items else listOf(item) }
            .forEach { item ->
                when {
                    isSpecialItem(item) -> pending += item
                    // A loading item right after a run flushes it as an open segment with loading
                    // dots, and the loading item itself is not added.
                    item is LoadingModel && pending.isNotEmpty() -> {
                        flushPending(output = result, autoClosed = false, showsLoadingDots = true)
                    }
                    else -> {
                        // A loading item with no pending run lands here: the flush does nothing
                        // and the item is appended; a placeholder closes nothing, since the run is
                        // flushed open.
                        flushPending(
                            output = result,
                            autoClosed = item !is LoadingModel && item !is PlaceholderChatItem,
                        )
                        // Hidden items still end a run but are never output.
                        if (item !is HiddenItem) {
                            result += item
                        }
                    }
                }
            }

        // A run at the end of the list is left open.
        flushPending(output = result, autoClosed = false)
        return result
    }
}
