/*
 * Lays out a chat transcript in one RecyclerView through a ConcatAdapter whose children run in a
 * fixed order: an optional disclaimer adapter at index 0, one ChatItemAdapter per round in
 * roundIds order, then an optional spacer at the end. The id-keyed maps roundAdapters and rounds,
 * together with the roundIds list, are shared state that the add, update and lookup methods keep
 * in step with that child order. Rounds change through addRound, addRounds or updateRounds, and
 * updateRoundItems rewrites a single round; each then calls updatePlaceholder, which shows the
 * disclaimer only while some round has items. The position helpers convert between global adapter
 * positions and round-local indexes by summing item counts.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo

import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView

import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.aichat.model.ChatRound

class ChatRoundAdapterManager(
    private val pageTrackInfo: PageTrackInfo,
    private val viewHolderManager: ViewHolderManager,
) {
    /**
     * Isolation is off, so child adapters share one view-type space and the RecyclerView can reuse
     * view holders across rounds; equal view types from different adapters must therefore mean the
     * same kind of holder.
     */
    private val concatConfig = ConcatAdapter.Config.Builder().setIsolateViewTypes(false).build()
    private val concatAdapter = ConcatAdapter(concatConfig)
    private val placeholderAdapter = DisclaimerAdapter()
    private val spacerAdapter = SpacerAdapter()
    /**
     * Adapters and round data are keyed by id; display order is kept only in roundIds.
     */
    private val roundAdapters = linkedMapOf<String, ChatItemAdapter>()
    private val rounds = linkedMapOf<String, ChatRound>()
    private var roundIds: List<String> = emptyList()
    /**
     * headerShown tracks whether spacerAdapter is attached last, and placeholderShown tracks
     * whether placeholderAdapter sits at index 0; the index arithmetic below relies on both.
     */
    private var headerShown = false
    private var placeholderShown = false
    /**
     * Set to false by updateRoundItems only for a playback frame whose items are all unchanged.
     */
    var animationEnabled = true
        private set
    /**
     * Invoked when isStreamingStart reports that a round's process segments gave way to a finished
     * group.
     */
    var completionCallback: (() -> Unit)? = null

    data class RoundItemPosition(
        val roundId: String,
        val itemIndex: Int,
    )

    val adapter: RecyclerView.Adapter<*>
        get() = concatAdapter

    val itemCount2: Int
        get() = concatAdapter.itemCount

    /**
     * Counts the spacer as one item. Example: a disclaimer of 1 item, rounds of 3 and 2 items and
     * the spacer shown give itemCount 7, so the result is 7 - 1 - 1 = 5.
     */
    val roundsEndPosition: Int
        get() = concatAdapter.itemCount - 1 - if (headerShown) 1 else 0

    /** Listener for round-level actions (copy, retry, card push) of the chat screen. */
    var onRoundAction: ((com.galnetra.work.aichat.RoundAction) -> Unit)? = null
        private set

    fun setOnRoundAction(listener: (com.galnetra.work.aichat.RoundAction) -> Unit) {
        onRoundAction = listener
    }

    fun recyclerAdapter(): ConcatAdapter = concatAdapter

    fun roundCount(): Int = roundIds.size

    /** Last adapter position, the spacer included; -1 when the list is empty. */
    fun lastItemPosition(): Int = concatAdapter.itemCount - 1

    /** Last position of the rounds (the spacer excluded); -1 when there is none. */
    fun lastRoundPosition(): Int = roundsEndPosition

    /** Position that marks the end of the messages; negative when the list has no rounds. */
    fun messageEndPosition(): Int = if (roundIds.isEmpty()) -1 else roundsEndPosition

    /** Puts older rounds in front of the list and returns how many items they add. */
    fun prependRounds(rounds: List<ChatRound>): Int {
        if (rounds.isEmpty()) return 0
        addRounds(rounds)
        return countItems(rounds)
    }

    fun addRound(round: ChatRound) {
        val adapter = ChatItemAdapter(
            pageTrackInfo = pageTrackInfo,
            viewHolderManager = viewHolderManager
        )
        adapter.setItems(round.items)
        roundAdapters[round.id] = adapter
        rounds[round.id] = round
        roundIds = roundIds + round.id
        insertRoundAdapter(adapter)
        updatePlaceholder()
    }

    private fun insertRoundAdapter(adapter: ChatItemAdapter) {
        // The new round goes before the spacer so the spacer stays last; children [disclaimer, A,
        // spacer] give index 2.
        val insertIndex = concatAdapter.adapters.size - if (headerShown) 1 else 0
        concatAdapter.addAdapter(insertIndex, adapter)
    }

    fun clear() {
        if (headerShown) {
            concatAdapter.removeAdapter(spacerAdapter)
        }
        headerShown = false
        // The height is reset so the next showSpacer attaches the spacer with a fresh height;
        // removing a placeholder that is not attached does nothing.
        spacerAdapter.setHeight(0)
        concatAdapter.removeAdapter(placeholderAdapter)
        placeholderShown = false
        for (adapter in roundAdapters.values) {
            concatAdapter.removeAdapter(adapter)
        }
        roundAdapters.clear()
        rounds.clear()
        roundIds = emptyList()
    }

    fun getChatItem(globalPosition: Int): ChatItem? {
        if (globalPosition < 0 || globalPosition >= concatAdapter.itemCount) {
            return null
        }
        val wrapped = concatAdapter.getWrappedAdapterAndPosition(globalPosition)
        // Positions in the disclaimer or spacer belong to other adapter types and yield null.
        val chatAdapter = wrapped.first as? ChatItemAdapter ?: return null
        return chatAdapter.items
            .getOrNull(wrapped.second)
            ?.let { it as? ChatItem }
    }

    // True when the previous items had process segments and the next ones contain a finished
    // group item while no process segment is left.
    fun isStreamingStart(previous: List<ChatItem2>?, next: List<ChatItem2>): Boolean {
        // A null previous list never counts as a start.
        return previous?.any { it is ProcessSegmentItem } == true &&
            next.any { item ->
                if (item is GroupItem) {
                    item.isFinished() && next.none { it is ProcessSegmentItem }
                } else {
                    false
                }
            }
    }

    fun countItems(rounds: List<ChatRound>): Int {
        var count = 0
        for (round in rounds) {
            count += round.items.size
        }
        return count
    }

    fun addRounds(rounds: List<ChatRound>) {
        // Walking backwards and inserting each adapter right after the disclaimer keeps input
        // order: for [A, B], B goes to index 1, then A to index 1, giving [disclaimer, A, B, ...].
        for (round in rounds.asReversed()) {
            val adapter = ChatItemAdapter(
                pageTrackInfo = pageTrackInfo,
                viewHolderManager = viewHolderManager
            )
            adapter.setItems(round.items)
            roundAdapters[round.id] = adapter
            this.rounds[round.id] = round
            val insertIndex = if (placeholderShown) 1 else 0
            concatAdapter.addAdapter(insertIndex, adapter)
        }
        roundIds = rounds.map { it.id } + roundIds
        updatePlaceholder()
    }

    fun showSpacer(height: Int): Boolean {
        if (!headerShown) {
            headerShown = true
            spacerAdapter.setHeight(height)
            concatAdapter.addAdapter(spacerAdapter)
            return true
        }
        if (spacerAdapter.getHeight() == height) {
            return false
        }
        spacerAdapter.setHeight(height)
        // The spacer is a single row at local position 0.
        spacerAdapter.notifyItemChanged(0)
        return true
    }

    fun updateRounds(rounds: List<ChatRound>) {
        val newestRound = rounds.lastOrNull()
        if (newestRound != null) {
            // Compared with the stored round before the loops below overwrite it.
            val prevRound = this.rounds[newestRound.id]
            if (isStreamingStart(prevRound?.items, newestRound.items)) {
                completionCallback?.invoke()
            }
        }

        val newRoundIds = rounds.map { it.id }

        val newRoundIdSet = newRoundIds.toSet()
        // Adapters of rounds missing from the new list are detached and forgotten.
        val removedRoundIds = roundAdapters.keys.filter { it !in newRoundIdSet }
        for (roundId in removedRoundIds) {
            roundAdapters.remove(roundId)?.let { adapter ->
                concatAdapter.removeAdapter(adapter)
            }
            this.rounds.remove(roundId)
        }

        for (round in rounds) {
            val adapter = roundAdapters[round.id]
            if (adapter != null) {
                adapter.setItems(round.items)
                this.rounds[round.id] = round
                continue
            }
            // New adapters are attached to the ConcatAdapter only by the reordering pass below.
            val newAdapter = ChatItemAdapter(
                pageTrackInfo = pageTrackInfo,
                viewHolderManager = viewHolderManager
            )
            newAdapter.setItems(round.items)
            roundAdapters[round.id] = newAdapter
            this.rounds[round.id] = round
        }

        roundIds = newRoundIds
        val roundOffset = if (placeholderShown) 1 else 0
        val adapters = concatAdapter.adapters
        // desired mirrors the child list so each move can be checked without re-reading it; both
        // are edited together.
        val desired = adapters.toMutableList()

        for ((index, roundId) in newRoundIds.withIndex()) {
            val adapter = roundAdapters.getValue(roundId)
            val desiredIndex = index + roundOffset
            // Example: children [disclaimer, A, B, spacer] and new ids [B, A]. B belongs at 1 but
            // finds A, so B is removed and reinserted at 1, giving [disclaimer, B, A, spacer]; A
            // then already sits at 2. A new adapter is absent from desired, so it is only
            // inserted.
            if (desired.getOrNull(desiredIndex) !== adapter) {
                if (desired.remove(adapter)) {
                    concatAdapter.removeAdapter(adapter)
                }
                concatAdapter.addAdapter(desiredIndex, adapter)
                desired.add(desiredIndex, adapter)
            }
        }
        updatePlaceholder()
    }

    private fun updatePlaceholder() {
        // Empty rounds alone do not show the disclaimer.
        val hasContent = roundAdapters.values.any { it.itemCount > 0 }
        if (hasContent && !placeholderShown) {
            concatAdapter.addAdapter(0, placeholderAdapter)
            placeholderShown = true
        } else if (!hasContent && placeholderShown) {
            concatAdapter.removeAdapter(placeholderAdapter)
            placeholderShown = false
        }
    }

    fun updateRoundItems(roundId: String, newItems: List<ChatItem2>, playbackFrame: Boolean = false): Boolean {
        // An unknown round id returns false and changes nothing.
        val adapter = roundAdapters[roundId] ?: return false
        val oldItems = rounds[roundId]?.items
        // Animate unless this is a playback frame that leaves every item unchanged.
        animationEnabled = !playbackFrame || oldItems == null || oldItems.size != newItems.size ||
            oldItems.indices.any { index ->
                val old = oldItems[index]
                val new = newItems[index]
                // Markdown items compare only render key, text and visible end, so differences in
                // other fields do not enable animation.
                if (old is MarkdownTextItem && new is MarkdownTextItem) {
                    old.renderKey != new.renderKey ||
                        old.renderText != new.renderText ||
                        old.visibleEnd != new.visibleEnd
                } else {
                    old != new
                }
            }
        // Checked against the stored items before they are replaced below.
        if (isStreamingStart(oldItems, newItems)) {
            completionCallback?.invoke()
        }
        // Playback frames go through a diffed update; other updates replace the items outright.
        if (playbackFrame) {
            adapter.updateItemsDiffed(newItems)
        } else {
            adapter.setItems(newItems)
        }
        rounds[roundId] = ChatRound(roundId, newItems)
        updatePlaceholder()
        return true
    }

    fun getRoundPosition(roundId: String): Int? {
        val start = findRoundStart(roundId) ?: return null
        // A round that starts right after the disclaimer maps to 0, so scrolling to it also shows
        // the disclaimer; with a 1-item disclaimer and the first round at 1, this returns 0.
        return if (placeholderShown && start == placeholderAdapter.itemCount) 0 else start
    }

    fun getRoundItemPosition(globalPosition: Int): RoundItemPosition? {
        // Walks rounds in display order, subtracting each item count. Example: disclaimer 1 item,
        // rounds A (3) and B (2): position 5 gives local 4, passing A leaves 1, so the result is
        // (B, 1). Positions in the spacer or beyond return null.
        var localIndex = globalPosition - if (placeholderShown) placeholderAdapter.itemCount else 0
        if (localIndex < 0) {
            return null
        }
        for (roundId in roundIds) {
            val adapter = roundAdapters[roundId] ?: continue
            if (localIndex < adapter.itemCount) {
                return RoundItemPosition(roundId, localIndex)
            }
            localIndex -= adapter.itemCount
        }
        return null
    }

    fun findRoundStart(roundId: String): Int? {
        // The start is the disclaimer rows plus the item counts of every earlier round; unknown
        // ids return null.
        var position = if (placeholderShown) placeholderAdapter.itemCount else 0
        for (currentRoundId in roundIds) {
            val adapter = roundAdapters[currentRoundId] ?: continue
            if (currentRoundId == roundId) {
                return position
            }
            position += adapter.itemCount
        }
        return null
    }
}
