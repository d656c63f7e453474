/*
 * Holds one segment's fixed-size array of atomic slots, sized by h(), on top of
 * RefCountedSegment's id, previous segment and pointer count. Callers get plain get and set, swap,
 * and compare-and-set access to each slot.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.sync.e
import kotlinx.coroutines.sync.h

internal class SemaphoreSegment(id: Long, prev: SemaphoreSegment?, pointers: Int) :
    RefCountedSegment<SemaphoreSegment>(id, prev, pointers) {
    val slots = AtomicReferenceArray<Any?>(h())
    public override val slotCount get() = h()

    /**
     * A cancelled slot is overwritten with the value of e(), and then incPointers is called.
     */
    override fun onSlotCancelled(index: Int, cause: Throwable?, context: CoroutineContext) {
        slots.set(index, e())
        incPointers()
    }

    fun getSlot(index: Int) = slots.get(index)
    fun setSlot(index: Int, value: Any?) {
        slots.set(index, value)
    }

    fun getAndSetSlot(index: Int, value: Any?) = slots.getAndSet(index, value)
    fun casSlot(index: Int, from: Any?, to: Any?) = slots.compareAndSet(index, from, to)

    override fun toString() = "SemaphoreSegment[id=${this.segmentId}, hashCode=${hashCode()}]"
}
