package unnamed

import java.util.concurrent.atomic.AtomicIntegerArray
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import java.util.concurrent.atomic.AtomicReferenceArray
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

const val SPIN_LIMIT = 16

@JvmField
val CLOSED_MARKER: Sentinel = Sentinel("CLOSED")

fun closedMarker(): Sentinel = CLOSED_MARKER

@PublishedApi
internal inline fun updateIntIfField(
    obj: Any?,
    updater: AtomicIntegerFieldUpdater<Any?>,
    delta: Int,
    predicate: (Int) -> Boolean
): Boolean {
    // Re-reads after a lost race. Returns false, leaving the value unchanged, once predicate
    // rejects it; e.g. delta -1 with predicate cur > 0 never drops below 0.
    while (true) { // CAS loop
        val cur = updater.get(obj)
        if (!predicate(cur)) return false
        if (updater.compareAndSet(obj, cur, cur + delta)) return true
    }
}

@PublishedApi
internal inline fun updateIntIfArray(
    obj: Any?,
    array: AtomicIntegerArray,
    index: Int,
    delta: Int,
    predicate: (Int) -> Boolean
): Boolean {
    // Same retry rule as updateIntIfField, applied to one slot of the array.
    while (true) { // CAS loop
        val cur = array.get(index)
        if (!predicate(cur)) return false
        if (array.compareAndSet(index, cur, cur + delta)) return true
    }
}

/**
 * Walks to the last node. Returns it when the closed marker follows, or when tryClose succeeds on
 * a node with no successor; otherwise a successor appeared and the walk goes on.
 */
@Suppress("NOTHING_TO_INLINE", "UNCHECKED_CAST")
inline fun <N : ListNode<N>> N.findActiveNode(): N {
    var current = this
    while (true) {
        val next = current.nextOrClosed
        if (next === closedMarker()) return current
        if (next == null) {
            // No successor: stop here once the node could be closed, otherwise read again
            if (current.tryClose()) return current
            continue
        }
        current = next as N
    }
}

/**
 * Returns:
 * * the first segment that is not removed and whose [Segment.id] is not lower than [id],
 *   creating the missing segments on the way;
 * * [CLOSED_MARKER] if this linked list is already closed.
 */
@Suppress("UNCHECKED_CAST")
@PublishedApi
internal fun <S : Segment<S>> S.findSegment(id: Long, createNewSegment: (id: Long, prev: S?) -> S): SegmentResult {
    var cur = this
    // Stops at the first segment that is not removed and has an id at or above the requested one.
    while (cur.id < id || cur.isRemoved) {
        val nextOrClosed = cur.nextOrClosed
        // If the next node is [CLOSED_MARKER], return it
        if (nextOrClosed === closedMarker()) return SegmentResult(CLOSED_MARKER)
        // Try to go to the next node
        var next = nextOrClosed as S?
        if (next == null) {
            // `next` is null.
            // Add a new segment!
            next = createNewSegment((cur.id + 1), cur)
            // Try to add the new segment to `next`; if another one was set first, read it again
            if (!cur.trySetNext(next)) continue
            // The new segment has been successfully added
            // If `cur` has been removed during addition, trigger its physical removal
            if (cur.isRemoved) cur.remove()
        }
        // Move to the next segment
        cur = next
    }
    return SegmentResult(cur)
}

@Suppress("NOTHING_TO_INLINE")
inline fun forEachField(
        updater: AtomicReferenceFieldUpdater<Any, Any>,
        action: (Any) -> Unit,
        obj: Any
) {
    // Never returns normally. Because the function is inline, the loop ends only when action
    // throws or returns non-locally from the caller.
    while (true) {
        action(updater.get(obj))
    }
}

@Suppress("NOTHING_TO_INLINE")
inline fun forEachArray(
        array: AtomicReferenceArray<Any>,
        index: Int,
        action: (Any) -> Unit
) {
    while (true) {
        action(array.get(index))
    }
}

@Suppress("UNCHECKED_CAST")
fun <S : Segment<S>> moveForwardField(
    obj: Any?,
    updater: AtomicReferenceFieldUpdater<Any?, S>,
    id: Long,
    startFrom: S,
    createNewSegment: (Long, S?) -> S
): SegmentResult {
    // Searches again when the found segment refuses a new pointer, since it may have been removed
    // in the meantime.
    while (true) {
        val segment = startFrom.findSegment(id, createNewSegment)
        if (segment.isClosed) return segment
        val target = segment.castSegment as S
        while (true) {
            val curTail = updater.get(obj)
            // The pointer only moves forward; a tail already at or past the target is left alone.
            if (curTail.id >= target.id) return segment
            // The target's pointer count is raised before publishing, so it cannot be removed
            // while the slot refers to it.
            if (!target.tryIncPointers()) break
            if (updater.compareAndSet(obj, curTail, target)) {
                // The old tail gives up the reference the slot held and is removed when
                // tryDecPointers reports it.
                if (curTail.tryDecPointers()) curTail.remove()
                return segment // all good
            }
            // clean-up segment if it was incremented in vain
            if (target.tryDecPointers()) target.remove()
        }
    }
}

@Suppress("UNCHECKED_CAST")
fun <S : Segment<S>> moveForwardArray(
    obj: Any?,
    array: AtomicReferenceArray<S>,
    index: Int,
    id: Long,
    startFrom: S,
    createNewSegment: (Long, S?) -> S
): SegmentResult {
    while (true) {
        // Same steps as moveForwardField, using one slot of the array as the pointer.
        val segment = startFrom.findSegment(id, createNewSegment)
        if (segment.isClosed) return segment
        val target = segment.castSegment as S
        while (true) {
            val curTail = array.get(index)
            if (curTail.id >= target.id) return segment
            if (!target.tryIncPointers()) break
            if (array.compareAndSet(index, curTail, target)) {
                if (curTail.tryDecPointers()) curTail.remove()
                return segment // all good
            }
            // clean-up segment if it was incremented in vain
            if (target.tryDecPointers()) target.remove()
        }
    }
}

/**
 * Moves the pointer held by [updater] forward to [segment] unless it already
 * points to a segment with the same or a higher id.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun moveForwardIfNewer(
    obj: Any?,
    updater: AtomicReferenceFieldUpdater<Any?, Segment<*>>,
    segment: Segment<*>
): Boolean {
    while (true) {
        val curTail = updater.get(obj)
        if (curTail.id >= segment.id) return true
        // Unlike moveForwardField there is no new search; a segment that refuses a pointer yields
        // false.
        if (!segment.tryIncPointers()) return false
        if (updater.compareAndSet(obj, curTail, segment)) {
            if (curTail.tryDecPointers()) curTail.remove()
            return true
        } else {
            // clean-up segment if it was incremented in vain
            if (segment.tryDecPointers()) segment.remove()
        }
    }
}

/**
 * Moves the pointer stored at [index] of [array] forward to [segment] unless it
 * already points to a segment with the same or a higher id.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun moveForwardArrayIfNewer(
    obj: Any?,
    array: AtomicReferenceArray<Segment<*>>,
    index: Int,
    segment: Segment<*>
): Boolean {
    while (true) {
        val curTail = array.get(index)
        if (curTail.id >= segment.id) return true
        if (!segment.tryIncPointers()) return false
        if (array.compareAndSet(index, curTail, segment)) {
            if (curTail.tryDecPointers()) curTail.remove()
            return true
        } else {
            // clean-up segment if it was incremented in vain
            if (segment.tryDecPointers()) segment.remove()
        }
    }
}
