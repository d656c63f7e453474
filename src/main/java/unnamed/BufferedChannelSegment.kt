/*
 * Stores one segment's channel slots in a single atomic array, pairing each slot's element with a
 * state cell and offering reads, writes, compare-and-set and swap on either. Processing a slot and
 * cancelling one both end by reaching the parent channel through getChannel and bumping the
 * inherited count through incPointers. Cancellation keeps the element it read, moves the state
 * forward with compare-and-set, clears the element cell and, on the sender side, passes that
 * element on with the coroutine context.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Waiter
import kotlinx.coroutines.channels.BufferedChannel
import kotlinx.coroutines.channels.BufferedChannelKt
import kotlinx.coroutines.internal.OnUndeliveredElementKt

internal class BufferedChannelSegment<E>(id: Long, prev: BufferedChannelSegment<E>?, private val channel: BufferedChannel<E>?, pointers: Int) : RefCountedSegment<BufferedChannelSegment<E>>(id, prev, pointers) {
    // Each slot uses two cells: the element at index * 2 and its state at index * 2 + 1
    private val data = AtomicReferenceArray<Any?>(BufferedChannelKt.b * 2)

    override fun slotCount(): Int = BufferedChannelKt.b

    @Suppress("UNCHECKED_CAST")
    fun getElement(index: Int): E {
        // Unchecked cast: a cleared cell comes back as null typed as E.
        return data.get(index * 2) as E
    }

    fun getState(index: Int): Any? {
        return data.get(index * 2 + 1)
    }

    fun takeElement(index: Int): E {
        // The element is read before the cell is cleared so the caller still gets it; the read and
        // the clear are two separate steps, not one atomic one.
        val element = getElement(index)
        cleanElement(index)
        return element
    }

    fun setElement(index: Int, element: E) {
        setElementLazily(index, element)
    }

    fun setElementLazily(index: Int, element: Any?) {
        // lazySet is an ordered store that other threads may not see at once; a later volatile
        // state write through setState, casState or getAndSetState makes it visible to threads
        // that read the state first.
        data.lazySet(index * 2, element)
    }

    fun setState(index: Int, state: Any?) {
        data.set(index * 2 + 1, state)
    }

    fun casState(index: Int, from: Any?, to: Any?): Boolean {
        return data.compareAndSet(index * 2 + 1, from, to)
    }

    fun getAndSetState(index: Int, update: Any?): Any? {
        return data.getAndSet(index * 2 + 1, update)
    }

    fun cleanElement(index: Int) {
        setElementLazily(index, null)
    }

    /**
     * Throws NullPointerException when the segment was built with a null channel.
     */
    fun getChannel(): BufferedChannel<E> = channel!!

    fun onSlotProcessed(index: Int, receiver: Boolean) {
        if (receiver) {
            // Only the receiver side does this, passing the slot's channel-wide index: segmentId
            // times the slot count plus index. With a slot count of 32, slot 5 of segment 2 gives
            // 69.
            getChannel().p1(segmentId * BufferedChannelKt.b + index)
        }
        incPointers()
    }

    override fun onSlotCancelled(
        index: Int,
        cause: Throwable?,
        context: CoroutineContext
    ) {
        // Indices at or above the segment size address the sender side of a slot
        val isSender = index >= BufferedChannelKt.b
        // For example, with a slot count of 32, index 37 becomes sender slot 5, while index 5
        // stays receiver slot 5.
        val slotIndex = if (isSender) index - BufferedChannelKt.b else index
        // Read before the loop so the element can still be passed on after cleanElement has nulled
        // its cell.
        val element = getElement(slotIndex)
        while (true) {
            val state = getState(slotIndex)
            when {
                state is Waiter || state is WaiterHolder -> {
                    // A failed swap means the state changed underneath, so the loop reads it
                    // again. A successful one stores one marker for senders and another for
                    // receivers before the cell is cleared and the slot counted.
                    if (casState(slotIndex, state, if (isSender) BufferedChannelKt.j() else BufferedChannelKt.i())) {
                        cleanElement(slotIndex)
                        onSlotProcessed(slotIndex, receiver = !isSender)
                        if (isSender) {
                            getChannel().b?.let { OnUndeliveredElementKt.b(it, element, context) }
                        }
                        return
                    }
                }
                // The slot already holds one of the two markers, so only the element is cleared
                // and onSlotProcessed is not called a second time.
                state === BufferedChannelKt.j() || state === BufferedChannelKt.i() -> {
                    cleanElement(slotIndex)
                    if (isSender) {
                        getChannel().b?.let { OnUndeliveredElementKt.b(it, element, context) }
                    }
                    return
                }
                state === BufferedChannelKt.p() || state === BufferedChannelKt.q() -> {
                    // Spins until another thread moves the slot out of these two states.
                    continue
                }
                state === BufferedChannelKt.f() || state === BufferedChannelKt.f || state === BufferedChannelKt.z() -> {
                    // These states end cancellation and leave the slot as it is.
                    return
                }
                else -> error("unexpected state: $state")
            }
        }
    }
}
