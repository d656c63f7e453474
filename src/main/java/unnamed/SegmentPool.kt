package unnamed

import java.util.concurrent.atomic.AtomicReference

object SegmentPool {
    /** The maximum number of bytes to pool. */
    const val MAX_POOL_SIZE = 64 * 1024

    /**
     * Put in a stripe as a lock marker while take() detaches its head.
     */
    val EMPTY_SEGMENT = BufferSegment(ByteArray(0), 0, 0, false, false)

    /** Number of independent stripes (always a power of 2). */
    private val STRIPE_COUNT = Integer.highestOneBit(
        Runtime.getRuntime().availableProcessors() * 2 - 1
    )

    /**
     * Each stripe is an independently-linked free-list.
     */
    private val stripes = Array(STRIPE_COUNT) { AtomicReference<BufferSegment?>() }

    /** Returns the stripe bucket chosen by the current thread. */
    private val bucket: AtomicReference<BufferSegment?>
        get() {
            // Each thread always maps to the same stripe.
            val index = (Thread.currentThread().id and (STRIPE_COUNT - 1L)).toInt()
            // Example: 4 processors give highestOneBit(7) = 4 stripes, and thread id 10 maps to 10
            // and 3 = 2.
            return stripes[index]
        }

    /**
     * Reads only the current thread's stripe, and 0 while that stripe is locked.
     */
    val pooledByteCount: Int
        get() = bucket.get()?.byteCount ?: 0

    val maxPoolBytes: Int get() = MAX_POOL_SIZE

    /**
     * Remove a segment from the pool or create a new one if the pool doesn't have one available.
     */
    @JvmStatic
    fun take(): BufferSegment {
        val stripe = bucket
        // Swapping in the marker locks the stripe against other take and recycle calls.
        val first = stripe.getAndSet(EMPTY_SEGMENT)
        return when {
            first === EMPTY_SEGMENT -> BufferSegment() // Stripe is in use; don't take a pooled segment.
            // Clears the marker, which would otherwise leave the stripe locked.
            first == null -> { stripe.set(null); BufferSegment() } // Pool is empty.
            else -> {
                // Publishing the rest of the list also releases the lock.
                stripe.set(first.next)
                first.next = null
                first.byteCount = 0
                first
            }
        }
    }

    /**
     * Returns [segment] to the pool. The caller must not use the segment, its successors, or its
     * predecessors after recycling.
     *
     * The stripe is selected by the current thread, as in [take].
     */
    @JvmStatic
    fun recycle(segment: BufferSegment) {
        require(segment.next == null && segment.prev == null)
        if (segment.shared) return // This segment cannot be recycled.
        val stripe = bucket
        val next = stripe.get()
        if (next === EMPTY_SEGMENT) return // Stripe is in use by a concurrent take().
        val firstByteCount = next?.byteCount ?: 0
        if (firstByteCount >= MAX_POOL_SIZE) return // Pool is full.
        segment.next = next
        segment.pos = 0
        // The head holds the stripe's total: each segment adds 8192, so a stripe stops at 8
        // segments (64 KiB).
        segment.byteCount = firstByteCount + 8192
        // On a lost race the segment is simply not pooled.
        if (!stripe.compareAndSet(next, segment)) segment.next = null // Lost to a concurrent update.
    }
}
