/*
 * Tracks, per keyed text block, how far a typewriter animation has revealed each block by stepping
 * through precomputed boundary offsets, at a speed that grows with the backlog. updateBlocks
 * rebuilds the cursors from a fresh block list and keeps progress where a block's text extends its
 * earlier text. advance is called per frame with the current time; it spends a budget of boundary
 * steps across blocks in order and records a Fade for each step taken. Tick timing is cleared
 * whenever nothing is animating, so the first tick afterwards only records the time.
 */
package com.galnetra.work.aichat.components.typewriter

import kotlin.math.max
import kotlin.math.min
import unnamed.Fade

class TypewriterState {
    /**
     * boundaries must be sorted ascending and non-empty, since cursors index into it and
     * updateBlocks binary-searches it.
     */
    data class Block(
        val key: String,
        val text: String,
        val boundaries: IntArray,
        val tablePrefix: String? = null,
    )

    data class Cursor(
        val block: Block,
        var boundaryIndex: Int,
        var fades: List<Fade> = emptyList(),
    ) {
        fun currentBoundary(): Int = block.boundaries[boundaryIndex]
        /**
         * Zero means the block is fully revealed.
         */
        fun remainingBoundaries(): Int = block.boundaries.lastIndex - boundaryIndex
        fun finish() {
            boundaryIndex = block.boundaries.lastIndex
            fades = emptyList()
        }
    }

    /**
     * Insertion order is kept so advance fills earlier blocks before later ones.
     */
    private val cursors = LinkedHashMap<String, Cursor>()
    private var lastTicketMs: Long? = null
    /**
     * Fractional step left over from the previous tick, added to the next tick's budget.
     */
    private var carry = 0.0
    /**
     * First time the stream was reported finished; it drives the faster drain speed in advance.
     */
    private var finishedAtMs: Long? = null
    private var skipAnimation = false

    /** Clears the tick timing so the next advance starts fresh. */
    fun reset() {
        lastTicketMs = null
        carry = 0.0
    }

    fun skipToEnd() {
        // The flag is never cleared here, so later updateBlocks calls also show full text.
        skipAnimation = true
        finishAll()
    }

    fun updateBlocks(
        blocks: List<Block>,
        animating: Boolean,
        hasFinished: Boolean,
        nowMs: Long,
    ) {
        // Snapshot before clearing so each new block can find its previous cursor by key.
        val old = cursors.toMap()
        cursors.clear()
        for (block in blocks) {
            val prev = old[block.key]
            val resetIt = block.tablePrefix != null && block.tablePrefix != prev?.block?.tablePrefix
            // A prefix that newly appears or grows from the previous one restarts the reveal at 0;
            // any other prefix change shows the full text.
            val prefixChanged =
                resetIt && (
                        prev?.block?.tablePrefix == null ||
                                block.tablePrefix!!.startsWith(prev.block.tablePrefix!!)
                        )
            val visibleLen =
                when {
                    skipAnimation || !animating -> block.text.length
                    prefixChanged -> 0
                    resetIt -> block.text.length
                    // The text only grew, so progress is kept, clamped to the new length.
                    prev != null && block.text.startsWith(prev.block.text) ->
                        min(prev.currentBoundary(), block.text.length)

                    prev != null -> block.text.length
                    else -> 0
                }
            // Rounds up to the next boundary: boundaries [0,5,9] and visibleLen 7 give insertion
            // point 2, so boundary 9; visibleLen 12 gives 3, clamped to 2.
            val boundaryIndex =
                block.boundaries.binarySearch(visibleLen).let { if (it >= 0) it else -it - 1 }
                    .coerceAtMost(block.boundaries.lastIndex)
            val carryFades =
                if (animating && !skipAnimation && !resetIt && prev != null &&
                    block.text.startsWith(prev.block.text)
                ) {
                    prev.fades.filter { it.isActive(nowMs) }.map {
                        // A fade that ended at the old cursor is stretched to the new boundary.
                        if (it.to == prev.currentBoundary()) it.copy(
                            to = block.boundaries[boundaryIndex],
                        ) else it
                    }
                } else {
                    emptyList()
                }
            cursors[block.key] =
                Cursor(
                    block = block,
                    boundaryIndex = boundaryIndex,
                    fades = carryFades,
                )
        }
        if (hasFinished) {
            // Only the first finish time is kept.
            if (finishedAtMs == null) finishedAtMs = nowMs
        } else {
            finishedAtMs = null
        }
        if (!isAnimating) reset()
    }

    val isAnimating: Boolean
        get() = cursors.isNotEmpty() && cursors.values.any {
            it.remainingBoundaries() > 0 || it.fades.isNotEmpty()
        }

    val activeBlockKey: String?
        get() {
            cursors.values.firstOrNull { it.remainingBoundaries() > 0 }?.let {
                return it.block.key
            }
            // With nothing left to reveal, the first block still fading is reported.
            return cursors.values.firstOrNull { it.fades.isNotEmpty() }?.block?.key
        }

    fun getVisibleLength(key: String, fullLength: Int): Int =
        cursors[key]?.currentBoundary() ?: fullLength

    fun getFades(key: String): List<Fade> = cursors[key]?.fades ?: emptyList()

    @Suppress("unused")
    fun isSkipAnimation(): Boolean = skipAnimation

    fun advance(nowMs: Long): Boolean {
        if (!isAnimating) {
            reset()
            return false
        }
        var fadePruned = false
        for (c in cursors.values) {
            val pruned = c.fades.filter { it.isActive(nowMs) }
            if (pruned.size != c.fades.size) {
                c.fades = pruned
                fadePruned = true
            }
        }
        val last = lastTicketMs
        @Suppress("AssignedValueIsNeverRead")
        lastTicketMs = nowMs
        // The first tick after a reset only records the time.
        if (last == null) return fadePruned
        val queuedBoundaries = cursors.values.sumOf { it.remainingBoundaries() }
        // Example: 250 queued steps give 40 + 40 = 80 steps per second; the 120 cap is reached at
        // 500.
        val baseSpeed = min(40.0 + queuedBoundaries * 0.16, 120.0)
        val targetSpeed =
            if (finishedAtMs != null) {
                // Speed up so the queue drains within the grace period after the stream ended.
                val finishingSpeed =
                    queuedBoundaries.toDouble() / ((finishedAtMs!! + 1_500L - nowMs).coerceAtLeast(100L) / 1_000.0)
                min(max(baseSpeed, finishingSpeed), 160.0)
            } else {
                baseSpeed
            }
        val tickedCharCount =
            (targetSpeed * (nowMs - last).coerceIn(0L, 100L) / 1_000.0) + carry
        val toDraw = tickedCharCount.toInt()
        carry = tickedCharCount - toDraw
        var remaining = toDraw
        var changed = fadePruned
        for (c in cursors.values) {
            if (remaining == 0) break
            val advance = min(remaining, c.remainingBoundaries())
            val oldBoundary = c.currentBoundary()
            c.boundaryIndex += advance
            if (advance > 0) {
                c.fades =
                    c.fades + Fade(
                        from = oldBoundary,
                        to = c.currentBoundary(),
                        startedAtMs = nowMs,
                    )
            }
            remaining -= advance
            changed = changed || advance > 0
        }
        if (!isAnimating) reset()
        return changed
    }

    fun finishAll(): Boolean {
        val was = isAnimating
        for (c in cursors.values) c.finish()
        @Suppress("AssignedValueIsNeverRead")
        reset()
        // Reports whether anything was animating before the finish.
        return was
    }

    fun finishKeys(keys: Set<String>) {
        val targets = cursors.filterKeys(keys::contains).values
        var finished = false
        for (c in targets) {
            // Counts as finished work if any target had unrevealed text or live fades; only then
            // is timing reset.
            finished =
                finished ||
                        c.currentBoundary() < c.block.text.length ||
                        c.fades.isNotEmpty()
            c.finish()
        }
        if (finished) {
            @Suppress("AssignedValueIsNeverRead")
            reset()
        }
    }
}
