package com.galnetra.work.sdk.aichat.ws.seq

import java.util.TreeMap

/**
 * Reorder window of one request: frames carry `requestId#seq` numbers starting at 1 and are
 * handed on strictly in order. Frames that arrive early wait in a buffer; the holes before them
 * are the window's gaps. Not thread-safe: used from the gate thread only.
 */
class RequestSeqWindow(
    val requestId: String,
    private val nowProvider: () -> Long = System::currentTimeMillis,
) {
    enum class OfferOutcome { DELIVERED, BUFFERED, DUPLICATE, OVERFLOW_FLUSHED }

    class OfferResult(val outcome: OfferOutcome, val frames: List<SeqEvent>)

    private val buffer = TreeMap<Int, SeqEvent>()
    private var bufferedBytes = 0
    private val pulling = mutableListOf<IntRange>()

    /** Highest seq handed on so far; 0 before the first frame. */
    var lastDelivered: Int = 0
        private set

    /** Number of frames handed on. */
    var deliveredCount: Int = 0
        private set

    /** Seq of the request's last frame, once a frame marked final has arrived. */
    var finalSeq: Int? = null
        private set

    /** Highest seq seen in a frame, or null before any frame. */
    var maxSeen: Int? = null
        private set

    /** Highest seq known to exist (seen here or reported by the device); 0 when none. */
    var observedHighSeq: Int = 0
        private set

    /** Lowest seq the device still holds for this request, when it said so. */
    var activeMinSeq: Int? = null
        private set

    var isComplete: Boolean = false
        private set

    /** Time of the last frame or change, for stale-window sweeping. */
    var lastTouchedMs: Long = nowProvider()
        private set

    val bufferedCount: Int get() = buffer.size

    /** Every frame up to the final one has been handed on. */
    val canComplete: Boolean get() = finalSeq.let { it != null && lastDelivered >= it }

    /** Missing seqs between the delivered watermark and the highest seq known, as ranges. */
    val gaps: List<IntRange>
        get() {
            val high = maxOf(maxSeen ?: 0, finalSeq ?: 0)
            val result = ArrayList<IntRange>()
            var next = lastDelivered + 1
            for (seq in buffer.keys) {
                if (seq > next) result.add(next until seq)
                next = seq + 1
            }
            if (high >= next) result.add(next..high)
            return result
        }

    /** The gaps still to be fetched. */
    val pendingRanges: List<IntRange>
        get() = pulling.fold(gaps) { ranges, taken -> ranges.flatMap { without(it, taken) } }

    fun offer(seq: Int, event: SeqEvent, isFinal: Boolean): OfferResult {
        lastTouchedMs = nowProvider()
        if (isFinal) finalSeq = seq
        if (seq == lastDelivered + 1 && buffer.containsKey(seq)) {
            return OfferResult(OfferOutcome.DELIVERED, drainContiguous())
        }
        if (seq <= lastDelivered || buffer.containsKey(seq)) {
            return OfferResult(OfferOutcome.DUPLICATE, emptyList())
        }
        maxSeen = maxOf(maxSeen ?: 0, seq)
        observedHighSeq = maxOf(observedHighSeq, seq)
        if (seq == lastDelivered + 1) {
            val frames = ArrayList<SeqEvent>()
            frames.add(event)
            advanceTo(seq)
            frames.addAll(drainContiguous())
            return OfferResult(OfferOutcome.DELIVERED, frames)
        }
        buffer[seq] = event
        bufferedBytes += event.sizeBytes
        if (buffer.size > MAX_BUFFERED_FRAMES || bufferedBytes > MAX_BUFFERED_BYTES) {
            // Over the limit: the missing seqs are given up and everything buffered goes out.
            return OfferResult(OfferOutcome.OVERFLOW_FLUSHED, flushBuffer())
        }
        return OfferResult(OfferOutcome.BUFFERED, emptyList())
    }

    /** Records that [ranges] are being fetched. */
    fun markPulling(ranges: List<IntRange>) {
        pulling.addAll(ranges)
    }

    /** Records that the fetch of [ranges] has answered. */
    fun markRequested(ranges: List<IntRange>) {
        pulling.removeAll(ranges)
    }

    /** True when none of [ranges] is still missing. */
    fun covers(ranges: List<IntRange>): Boolean =
        ranges.none { range -> gaps.any { gap -> gap.first <= range.last && range.first <= gap.last } }

    /**
     * Gives up the missing seqs in [missing] and returns the buffered frames that can now go out,
     * in seq order.
     */
    fun takeEvents(missing: List<IntRange>): List<SeqEvent> {
        if (missing.isEmpty()) return emptyList()
        val frames = ArrayList<SeqEvent>()
        while (true) {
            frames.addAll(drainContiguous())
            val skip = missing.firstOrNull { lastDelivered + 1 in it } ?: break
            lastDelivered = minOf(skip.last, buffer.keys.firstOrNull()?.minus(1) ?: skip.last)
        }
        return frames
    }

    /**
     * Drops a prefix the device reported as finished: the watermark moves to [watermark] and
     * buffered frames at or below it are discarded.
     */
    fun dropPrefix(watermark: Int, finalSeq: Int?) {
        if (finalSeq != null) this.finalSeq = finalSeq
        if (watermark <= lastDelivered) return
        val dropped = buffer.headMap(watermark, true)
        for (event in dropped.values) bufferedBytes -= event.sizeBytes
        dropped.clear()
        lastDelivered = watermark
        lastTouchedMs = nowProvider()
    }

    /** Takes the device's view of the request. */
    fun update(observedHighSeq: Int, activeMinSeq: Int?) {
        this.observedHighSeq = maxOf(this.observedHighSeq, observedHighSeq)
        this.activeMinSeq = activeMinSeq
        lastTouchedMs = nowProvider()
    }

    fun markComplete() {
        isComplete = true
    }

    private fun without(range: IntRange, taken: IntRange): List<IntRange> {
        if (taken.last < range.first || range.last < taken.first) return listOf(range)
        val parts = ArrayList<IntRange>(2)
        if (range.first < taken.first) parts.add(range.first until taken.first)
        if (taken.last < range.last) parts.add(taken.last + 1..range.last)
        return parts
    }

    private fun advanceTo(seq: Int) {
        lastDelivered = seq
        deliveredCount++
    }

    private fun drainContiguous(): List<SeqEvent> {
        val frames = ArrayList<SeqEvent>()
        while (buffer.isNotEmpty() && buffer.firstKey() == lastDelivered + 1) {
            val seq = buffer.firstKey()
            val event = buffer.remove(seq)!!
            bufferedBytes -= event.sizeBytes
            frames.add(event)
            advanceTo(seq)
        }
        return frames
    }

    private fun flushBuffer(): List<SeqEvent> {
        val frames = ArrayList<SeqEvent>(buffer.size)
        for ((seq, event) in buffer) {
            frames.add(event)
            advanceTo(seq)
        }
        buffer.clear()
        bufferedBytes = 0
        return frames
    }

    companion object {
        const val MAX_BUFFERED_FRAMES = 500
        const val MAX_BUFFERED_BYTES = 8 * 1024 * 1024
    }
}
