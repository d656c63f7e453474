/*
 * Tracks temporary typewriter playback for the rounds of one chat conversation and turns each
 * stored ChatRound into a partially revealed snapshot. renderRounds takes the full list of
 * targets: it clears state when the conversation id changes, drops rounds that are gone, renders
 * each one through renderRound and then rebuilds its map in target order. renderRound feeds the
 * markdown blocks into a TypewriterState and instantly finishes blocks that should not animate.
 * advance is then called once per tick, moves playback forward by the injected clock and returns
 * only the rounds that changed. The playing and suppressed flags gate ticking, and toggling either
 * one flushes active playback through takeCompletedRounds.
 */
package com.galnetra.work.aichat.components.typewriter

import android.os.SystemClock
import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.aichat.model.ChatRound
import unnamed.AgentHeaderItem
import unnamed.ArtifactCardItem
import unnamed.ChatItemBase
import unnamed.LoadingModel
import unnamed.MarkdownFollowUpChatItem
import unnamed.MarkdownTextItem
import unnamed.MessageToolbarItem
import unnamed.PlaceholderChatItem
import unnamed.UserQuery

/**
 * Owns temporary playback state per chat round while the UI renders.
 *
 * Stored facts still live in [ChatRound].
 * The controller only remembers the current animating target, playback progress,
 * and whether a round is still considered live for animation purposes.
 */
class ChatPlaybackController(
    private val clock: () -> Long = SystemClock::uptimeMillis,
) {

    /**
     * target is overwritten on every render. Once animateNew sets live, it stays true until the
     * round has stopped streaming and nothing is left animating. ended is simply the inverse of
     * the last streaming flag.
     */
    data class RoundState(
        var target: ChatRound,
        val playback: TypewriterState = TypewriterState(),
        var live: Boolean = false,
        var ended: Boolean = false,
    )

    /**
     * Insertion order is meaningful: currentRounds, advance and findActiveRenderKey walk the
     * rounds in this order, and renderRounds rebuilds the map to follow the order of the targets.
     */
    private val roundStates = LinkedHashMap<String, RoundState>()
    private var currentCid: String? = null
    private var playing: Boolean = true
    private var suppressed: Boolean = false

    val isPlaying: Boolean get() = playing
    val isSuppressed: Boolean get() = suppressed

    val hasActivePlayback: Boolean
        get() = roundStates.values.any { it.playback.isAnimating }

    /**
     * Returns true only for a known round whose stream has ended and whose playback has nothing
     * left to animate.
     */
    fun isPendingRound(id: String): Boolean {
        val state = roundStates[id] ?: return false
        return state.ended && !state.playback.isAnimating
    }

    fun renderRounds(
        cid: String,
        targets: List<ChatRound>,
        streamingLast: Boolean,
        animateNewLast: Boolean,
    ): List<ChatRound> {
        // This is false on the first render after construction or reset. In that case the last
        // round may still animate, but a round shown right after switching conversations never
        // does.
        val conversationChanged = currentCid != null && currentCid != cid
        if (currentCid != cid) {
            roundStates.clear()
            currentCid = cid
        }

        val currentIds = targets.map { it.id }.toSet()
        // Discards playback for any round that is missing from the new target list.
        roundStates.keys.retainAll(currentIds)

        // Before the last round animates, playback is finished at once for every stored round
        // except the one whose id matches the first target.
        if (animateNewLast) {
            roundStates
                .filterKeys { it != targets.firstOrNull()?.id }
                .values
                .forEach { it.playback.finishAll() }
        }

        val lastIdx = targets.lastIndex
        val rendered = targets.mapIndexed { idx, target ->
            renderRound(
                round = target,
                streaming = streamingLast && idx == lastIdx,
                animateNew = !conversationChanged && animateNewLast && idx == lastIdx,
            )
        }

        // getValue cannot throw here, because renderRound created an entry for every target id.
        // Rebuilding the map restores target order, which retainAll and getOrPut alone would not.
        val ordered = targets.map { it.id to roundStates.getValue(it.id) }
        roundStates.clear()
        roundStates.putAll(ordered)
        return rendered
    }

    fun renderRound(
        round: ChatRound,
        streaming: Boolean,
        animateNew: Boolean,
    ): ChatRound {
        val state = roundStates.getOrPut(round.id) { RoundState(target = round) }
        val prevTarget = state.target
        // This must run before target is overwritten, because it compares the previous target with
        // the incoming one.
        val safeRenderSourceKeys = unchangedSourceKeys(prevTarget, round)
        state.target = round
        state.live = state.live || animateNew
        state.ended = !streaming
        // Real segment bounds are used only when the controller is playing, suppressed and the
        // round is live. Otherwise each block is one segment, so "hello" gets bounds [0, 5].
        val consumeSegment = playing && suppressed && state.live

        val blocks = round.items
            .filterIsInstance<MarkdownTextItem>()
            .mapNotNull { item ->
                val renderKey = item.renderKey ?: return@mapNotNull null
                TypewriterState.Block(
                    key = renderKey,
                    text = item.plainText,
                    boundaries = if (consumeSegment) {
                        item.segmentBounds
                    } else {
                        intArrayOf(0, item.plainText.length)
                    },
                    tablePrefix = item.tablePrefix,
                )
            }
        // The third argument tells the playback whether the round has stopped streaming, and the
        // clock value timestamps the update.
        state.playback.updateBlocks(blocks, consumeSegment, !streaming, clock())

        // Blocks whose source group was rewritten rather than extended are revealed instantly,
        // except blocks that carry a table prefix.
        if (safeRenderSourceKeys.isNotEmpty()) {
            val safeRenderKeys = round.items
                .filterIsInstance<MarkdownTextItem>()
                .filter { item ->
                    item.renderKey ?: return@filter false
                    item.renderSourceKey in safeRenderSourceKeys && item.tablePrefix == null
                }
                .mapNotNull { it.renderKey }
                .toSet()
            state.playback.finishKeys(safeRenderKeys)
        }

        // Text blocks before the last chain-of-thought item are no longer animated.
        val cotStartIdx = round.items.indexOfLast { isCotChatItem(it) }
        // indexOfLast returns -1 when the round has no chain-of-thought item, and in that case
        // nothing is finished here.
        if (cotStartIdx >= 0) {
            val cotRenderKeys = round.items
                .take(cotStartIdx)
                .filterIsInstance<MarkdownTextItem>()
                .mapNotNull { it.renderKey }
                .toSet()
            state.playback.finishKeys(cotRenderKeys)
        }

        // Once streaming has stopped and no block is animating, the round is no longer live and
        // will not consume segments on later renders.
        if (!streaming && !state.playback.isAnimating) {
            state.live = false
        }
        return snapshotRound(state)
    }

    fun reset() {
        roundStates.clear()
        currentCid = null
    }

    fun currentRounds(): List<ChatRound> = roundStates.values.map { snapshotRound(it) }

    /**
     * Single tick: advance playback by the clock and return only the changed rounds.
     */
    fun advance(): List<ChatRound> {
        val changed = mutableListOf<ChatRound>()
        for (state in roundStates.values) {
            // This check does not depend on the round. Unless the controller is both suppressed
            // and playing, every round is skipped and the list comes back empty.
            if (!suppressed || !playing) continue
            // Only rounds whose playback actually moved are snapshotted, so unchanged rounds are
            // not re-emitted.
            if (state.playback.advance(clock())) {
                if (state.ended && !state.playback.isAnimating) state.live = false
                changed.add(snapshotRound(state))
            }
        }
        return changed
    }

    fun snapshotRound(state: RoundState): ChatRound {
        val outputItems = mutableListOf<ChatItemBase>()
        for (item in state.target.items) {
            // The toolbar and follow-up items stay hidden while any block in the round is
            // animating, so they appear only after the text.
            if (state.playback.isAnimating && (item is MessageToolbarItem || item is MarkdownFollowUpChatItem)) continue
            if (item is MarkdownTextItem && item.renderKey != null) {
                val renderKey = item.renderKey!!
                val visibleLength = state.playback.getVisibleLength(renderKey, item.plainText.length)
                val isComplete = visibleLength >= item.plainText.length
                // visibleLength is measured in plainText, but the cut is applied to renderText.
                // With plainText of length 10, a visible length of 10 shows all of renderText,
                // while 4 cuts renderText at 4.
                val end = if (isComplete) item.renderText.length else visibleLength
                val snapshot = item.withVisibleEnd(
                    visibleEnd = end,
                    fades = state.playback.getFades(renderKey),
                )
                outputItems += snapshot
                // Stops at the first block that is not fully shown, so the items after it are not
                // emitted yet.
                if (end < item.renderText.length) break
                continue
            }
            outputItems += item
        }
        return ChatRound(state.target.id, outputItems)
    }

    fun setPlaying(value: Boolean): List<ChatRound> {
        playing = value
        if (!value) {
            // Pausing jumps every round to its end and returns the rounds that were mid-animation.
            return takeCompletedRounds()
        }
        return emptyList()
    }

    fun setSuppressed(value: Boolean, preserveAnimation: Boolean = false): List<ChatRound> {
        suppressed = value
        for (state in roundStates.values) {
            // Any change to suppressed resets the playback of every round, whatever the new value
            // is.
            state.playback.reset()
        }
        if (!value && !preserveAnimation) {
            return takeCompletedRounds()
        }
        return emptyList()
    }

    /**
     * suppress selects skipToEnd instead of finishAll. A round is returned only if it was
     * animating before the call.
     */
    fun takeCompletedRounds(suppress: Boolean = false): List<ChatRound> {
        val completed = mutableListOf<ChatRound>()
        for (state in roundStates.values) {
            val hadActivePlayback = state.playback.isAnimating
            if (suppress) {
                state.playback.skipToEnd()
            } else {
                state.playback.finishAll()
            }
            if (hadActivePlayback) {
                completed += snapshotRound(state)
            }
        }
        return completed
    }

    /**
     * Finishes the playback of one round at once (its render completed); false when the round is
     * unknown or has nothing left to reveal.
     */
    fun complete(id: String): Boolean {
        val state = roundStates[id] ?: return false
        if (!state.playback.isAnimating) return false
        state.playback.finishAll()
        // live is cleared only when the stream has also ended, so a round that is still streaming
        // keeps consuming segments.
        if (state.ended) state.live = false
        return true
    }

    /**
     * Returns the first active block key in map order, or null when no round has an active block.
     */
    fun findActiveRenderKey(): String? {
        for (state in roundStates.values) {
            val activeKey = state.playback.activeBlockKey
            if (activeKey != null) return activeKey
        }
        return null
    }

    companion object {
        /**
         * Items without a renderSourceKey are left out of the result. Within each group, items
         * keep their order in the round.
         */
        fun groupByRenderSourceKey(round: ChatRound): Map<String, List<ChatItem>> {
            return round.items
                .filterIsInstance<ChatItem>()
                .filter { it.renderSourceKey != null }
                .groupBy { it.renderSourceKey!! }
        }
    }

    /**
     * Returns the source keys present in both rounds whose items were not simply appended to,
     * or whose markdown text was rewritten instead of extended.
     */
    private fun unchangedSourceKeys(
        prevTarget: ChatRound,
        newTarget: ChatRound,
    ): Set<String> {
        val oldGroups = groupByRenderSourceKey(prevTarget)
        val newGroups = groupByRenderSourceKey(newTarget)

        // Only keys that also exist in the old round are counted. Old keys [a, b] with new keys
        // [a, b, c] count as appended, while new keys [a, c] flag the group.
        return newGroups.filter { (sourceKey, newItems) ->
            val oldItems = oldGroups[sourceKey] ?: return@filter false
            val newRenderKeys = newItems.map { it.renderKey }
            val oldRenderKeys = oldItems.map { it.renderKey }
            val unchangedOrAppended =
                newRenderKeys.take(oldRenderKeys.size) == oldRenderKeys
            if (!unchangedOrAppended) return@filter true

            val oldMarkdown = oldItems.filterIsInstance<MarkdownTextItem>()
            // A group that only grew and has no markdown text is not counted.
            if (oldMarkdown.isEmpty()) return@filter false
            val newMarkdown = newItems.filterIsInstance<MarkdownTextItem>()
            !oldMarkdown.all { oldItem ->
                val matchingNew = newMarkdown.find { it.renderKey == oldItem.renderKey }
                // A group is flagged when some old markdown text is no longer contained in its new
                // version with the same render key. Going from "Hel" to "Hello" passes, while
                // going from "Hel" to "Bye" flags the group.
                matchingNew == null || matchingNew.plainText.contains(oldItem.plainText)
            }
        }.keys
    }

    private fun isCotChatItem(item: ChatItemBase): Boolean {
        // These types never count as chain of thought, even when their cardSource is "cot".
        if (item is UserQuery ||
            item is AgentHeaderItem ||
            item is LoadingModel ||
            item is PlaceholderChatItem ||
            item is MessageToolbarItem ||
            item is ArtifactCardItem ||
            item is MarkdownFollowUpChatItem
        ) return false
        return item is ChatItem && item.cardSource == "cot"
    }
}
