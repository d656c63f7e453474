/*
 * A segmented queue that keeps its current FixedSizeRingBuffer in _cur and replaces it by CAS.
 * offer, poll and close each loop on the current buffer. When a buffer's result says to move on,
 * they try to swap _cur for current.next() and then retry, so concurrent callers advance together.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

open class LockFreeQueue<E : Any>(
    singleConsumer: Boolean,
) {
    companion object {
        @JvmField
        val CUR_UPDATER =
            AtomicReferenceFieldUpdater.newUpdater(
                LockFreeQueue::class.java,
                Any::class.java,
                "_cur",
            )
    }

    /**
     * The first buffer has capacity 8.
     */
    @Volatile
    private var _cur: Any? = FixedSizeRingBuffer<E>(8, singleConsumer)

    fun offer(element: E): Boolean {
        while (true) {
            val current = CUR_UPDATER.get(this) as FixedSizeRingBuffer<E>
            // 0: added, 1: move on to the next buffer, 2: rejected; any other result retries
            when (current.addLast(element)) {
                0 -> return true
                // A failed CAS means another thread already advanced _cur. The loop rereads it
                // either way.
                1 -> CUR_UPDATER.compareAndSet(this, current, current.next())
                2 -> return false
            }
        }
    }

    fun close() {
        while (true) {
            val current = CUR_UPDATER.get(this) as FixedSizeRingBuffer<E>
            // Closing ends only once the current buffer is sealed. Otherwise it advances and
            // checks again.
            if (current.isSealed()) return
            CUR_UPDATER.compareAndSet(this, current, current.next())
        }
    }

    fun poll(): E? {
        while (true) {
            val current = CUR_UPDATER.get(this) as FixedSizeRingBuffer<E>
            val result = current.pollFirst()
            // The result is compared by identity with the EMPTY sentinel, so a null element from
            // pollFirst is returned as-is.
            if (result !== FixedSizeRingBuffer.EMPTY) {
                @Suppress("UNCHECKED_CAST")
                return result as E?
            }
            CUR_UPDATER.compareAndSet(this, current, current.next())
        }
    }

    /**
     * size and the properties below read only the current buffer, as a snapshot that may already
     * be stale.
     */
    val size: Int
        get() = (CUR_UPDATER.get(this) as FixedSizeRingBuffer<E>).size

    val isClosedForAdd: Boolean
        get() = (CUR_UPDATER.get(this) as FixedSizeRingBuffer<E>).isClosed

    val isEmpty: Boolean
        get() = (CUR_UPDATER.get(this) as FixedSizeRingBuffer<E>).isEmpty

    fun <R> map(transform: (E) -> R): List<R> =
        (CUR_UPDATER.get(this) as FixedSizeRingBuffer<E>).map(transform)
}
