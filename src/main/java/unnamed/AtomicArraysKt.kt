/*
 * Builds java.util.concurrent atomic arrays from an index-based initializer and adds one-step
 * increment and decrement helpers for single elements. The Int and Long builders fill a plain
 * primitive array first and hand it to the atomic array constructor. The reference builder creates
 * an empty array of the given size and sets each slot in turn. The step helpers wrap addAndGet and
 * getAndAdd with a delta of plus or minus one, so each is one atomic operation on one index.
 */
package unnamed

import java.util.concurrent.atomic.AtomicIntegerArray
import java.util.concurrent.atomic.AtomicLongArray
import java.util.concurrent.atomic.AtomicReferenceArray

import kotlin.SinceKotlin
import kotlin.concurrent.atomics.ExperimentalAtomicApi

@ExperimentalAtomicApi
@SinceKotlin("2.1")
public inline fun <T> createAtomicReferenceArray(size: Int, init: (Int) -> T): AtomicReferenceArray<T> {
    // Slots start as null and are set in index order, so init is called once for each index from 0
    // to size-1; a negative size makes the constructor throw.
    return AtomicReferenceArray<T>(size).also { array ->
        repeat(size) { items ->
            val newValue = init(items)
            array.set(items, newValue)
        }
    }
}

@ExperimentalAtomicApi
@SinceKotlin("2.1")
public inline fun createAtomicIntegerArray(size: Int, init: (Int) -> Int): AtomicIntegerArray {
    val newArray = IntArray(size) {
        init(it)
    }
    return AtomicIntegerArray(newArray)
}

@ExperimentalAtomicApi
@SinceKotlin("2.1")
public inline fun createAtomicLongArray(size: Int, init: (Int) -> Long): AtomicLongArray {
    val newArray = LongArray(size) {
        init(it)
    }
    return AtomicLongArray(newArray)
}

@ExperimentalAtomicApi
@SinceKotlin("2.1")
public inline fun AtomicIntegerArray.decrementIntAndGet(index: Int): Int {
    // Returns the value after the change: an element holding 5 becomes 4 and 4 is returned.
    return addAndGet(index, -1)
}

@ExperimentalAtomicApi
@SinceKotlin("2.1")
public inline fun AtomicLongArray.decrementLongAndGet(index: Int): Long {
    return addAndGet(index, -1)
}

@ExperimentalAtomicApi
@SinceKotlin("2.1")
public inline fun AtomicIntegerArray.getAndDecrementInt(index: Int): Int {
    // Returns the value before the change: an element holding 5 returns 5 and is left holding 4.
    return getAndAdd(index, -1)
}

@ExperimentalAtomicApi
@SinceKotlin("2.1")
public inline fun AtomicLongArray.getAndDecrementLong(index: Int): Long {
    return getAndAdd(index, -1)
}

@ExperimentalAtomicApi
@SinceKotlin("2.1")
public inline fun AtomicIntegerArray.getAndIncrementInt(index: Int): Int {
    return getAndAdd(index, 1)
}

@ExperimentalAtomicApi
@SinceKotlin("2.1")
public inline fun AtomicLongArray.getAndIncrementLong(index: Int): Long {
    return getAndAdd(index, 1)
}

@ExperimentalAtomicApi
@SinceKotlin("2.1")
public inline fun AtomicIntegerArray.incrementIntAndGet(index: Int): Int {
    // Arithmetic wraps on overflow: Int.MAX_VALUE incremented becomes Int.MIN_VALUE rather than
    // failing.
    return addAndGet(index, 1)
}

@ExperimentalAtomicApi
@SinceKotlin("2.1")
public inline fun AtomicLongArray.incrementLongAndGet(index: Int): Long {
    return addAndGet(index, 1)
}
