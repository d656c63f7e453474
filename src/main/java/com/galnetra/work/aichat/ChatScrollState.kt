/*
 * Decides how a chat list scrolls in response to list updates, keyboard and focus changes, user
 * scrolling, and rounds starting or clearing. The event methods only set flags. On each list
 * update, nextAction reads those flags in a fixed priority order, and the getters combine them for
 * keyboard and follow decisions. lockScroll drops every pending intent and sets a lock that only
 * unlockScroll clears.
 */
package com.galnetra.work.aichat

import kotlin.math.exp

class ChatScrollState {
    companion object {
        // Exponential approach toward the remaining distance with a 95 ms time constant.
        fun decayRemaining(remaining: Double, elapsedMillis: Long): Double {
            val base = 95.0
            val delta = elapsedMillis.coerceAtLeast(0L).toDouble()
            // Example: 95 ms elapsed gives a factor of 1 − e^−1 ≈ 0.632, so a remaining 100
            // returns about 63.2; negative elapsed time counts as 0 and returns 0.
            val factor = 1.0 - exp(-delta / base)
            return remaining * factor
        }
    }

    private var scrollLocked = false
    private var imeWasVisible = false
    private var awaitingInitialScroll = false
    private var pendingRoundScroll = false
    private var skipNextUpdate = false
    private var pendingRoundId: String? = null
    private var focusPending = false
    private var imeCloseScroll = false
    var roundActive = false
        private set
    var atBottom = true
    private var towardBottom = true

    val shouldAutoScroll: Boolean
        get() = towardBottom && !scrollLocked

    val shouldScrollOnIme: Boolean
        get() = !roundActive && (focusPending || imeCloseScroll || atBottom)

    val shouldFollow: Boolean
        get() = focusPending || imeCloseScroll || (towardBottom && atBottom)

    /** The first scroll to the restored position has not run yet. */
    fun isRestoring(): Boolean = awaitingInitialScroll

    /** A scroll of a round to the top is still pending. */
    fun isAdjusting(): Boolean = pendingRoundScroll

    /**
     * Leaves pending round, skip, focus and keyboard flags as they are and only arms the initial
     * scroll, so the next nextAction scrolls to bottom.
     */
    fun reset() {
        scrollLocked = false
        roundActive = false
        awaitingInitialScroll = true
        towardBottom = true
        atBottom = true
    }

    /**
     * Priority: the initial scroll to bottom, then one skipped update, then the pending round once
     * its id is in roundIds, then a scroll to bottom after a cleared round once the list is
     * non-empty, else currentAction. Example: after startRound, updates lacking that id fall
     * through to currentAction, which gives none because towardBottom is false.
     */
    fun nextAction(roundIds: List<String>): ChatScrollDecision {
        if (awaitingInitialScroll) {
            awaitingInitialScroll = false
            pendingRoundId = null
            pendingRoundScroll = false
            return ChatScrollDecision.scrollToBottom()
        }
        if (skipNextUpdate) {
            skipNextUpdate = false
            return ChatScrollDecision.ignoreUpdate()
        }
        val targetRoundId = pendingRoundId
        if (targetRoundId != null && roundIds.contains(targetRoundId)) {
            pendingRoundId = null
            pendingRoundScroll = false
            return ChatScrollDecision.scrollToRoundTop(targetRoundId)
        }
        if (pendingRoundScroll && roundIds.isNotEmpty()) {
            pendingRoundScroll = false
            towardBottom = true
            return ChatScrollDecision.scrollToBottom()
        }
        return currentAction()
    }

    fun onImeChanged(newImeVisible: Boolean): ChatScrollDecision {
        // Only a hidden-to-visible change can scroll, and the outcome is kept in imeCloseScroll
        // while the keyboard stays up so shouldFollow keeps following.
        val shouldScroll = !imeWasVisible && newImeVisible && shouldScrollOnIme
        if (!imeWasVisible && newImeVisible) {
            imeCloseScroll = shouldScroll
        }
        if (!newImeVisible) {
            imeCloseScroll = false
        }
        // A shown keyboard or one that just closed consumes focusPending.
        if (newImeVisible || imeWasVisible) {
            focusPending = false
        }
        imeWasVisible = newImeVisible
        return if (shouldScroll) ChatScrollDecision.scrollToBottom() else ChatScrollDecision.none()
    }

    fun onRoundCleared() {
        roundActive = false
        pendingRoundId = null
        pendingRoundScroll = true
        towardBottom = true
    }

    fun onFocusChanged(hasFocus: Boolean) {
        // Focus arms a follow-up scroll only while the keyboard is not yet up, the list is at the
        // bottom and no round is active.
        focusPending = hasFocus && !imeWasVisible && atBottom && !roundActive
        if (!hasFocus) {
            imeCloseScroll = false
        }
    }

    fun startRound(roundId: String) {
        roundActive = true
        awaitingInitialScroll = false
        pendingRoundScroll = false
        focusPending = false
        imeCloseScroll = false
        pendingRoundId = roundId
        towardBottom = false
    }

    fun clearRoundId() {
        roundActive = false
        pendingRoundId = null
    }

    /**
     * A load of zero or fewer items drops a requested skip, so the next nextAction is not ignored.
     */
    fun onItemsLoaded(loadedItemCount: Int) {
        if (loadedItemCount <= 0) {
            skipNextUpdate = false
        }
    }

    fun skipNextUpdate() {
        skipNextUpdate = true
    }

    fun currentAction(): ChatScrollDecision {
        return if (towardBottom && !scrollLocked) {
            ChatScrollDecision.scrollToBottom()
        } else {
            ChatScrollDecision.none()
        }
    }

    fun lockScroll() {
        roundActive = false
        scrollLocked = true
        pendingRoundScroll = false
        awaitingInitialScroll = false
        pendingRoundId = null
        towardBottom = false
        focusPending = false
        imeCloseScroll = false
    }

    fun unlockScroll() {
        scrollLocked = false
    }

    fun onScroll(atBottom: Boolean, towardBottom: Boolean) {
        this.atBottom = atBottom
        // Movement toward the bottom counts only when the list has also reached the bottom.
        this.towardBottom = towardBottom && atBottom
    }
}
