/*
 * Gives the java.util.concurrent atomics a compare-and-exchange operation that returns the value
 * it saw rather than a success flag. Each version loops over get and compareAndSet and writes only
 * when the current value matches the expected one. The asAtomic* and toAtomic* functions return
 * their receiver unchanged, so code written against those names works on the same JVM atomic
 * object.
 */
package unnamed

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicIntegerArray
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicLongArray
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.atomic.AtomicReferenceArray

import kotlin.SinceKotlin
import kotlin.concurrent.atomics.ExperimentalAtomicApi

@PublishedApi
@SinceKotlin("2.1")
internal inline fun AtomicInteger.compareAndExchangeInt(expectedValue: Int, newValue: Int): Int {
    // The loop repeats only when the read matched but compareAndSet then failed, which means
    // another thread changed the value in between, so it reads again. Example: value 5, expected
    // 5, new 7 returns 5 and stores 7. Expected 3 returns 5 and leaves the value alone. A caller
    // knows the exchange succeeded when the result equals expectedValue.
    while (true) {
        val curValue = get()
        if (expectedValue != curValue) return curValue
        if (compareAndSet(expectedValue, newValue)) return expectedValue
    }
}

@PublishedApi
@SinceKotlin("2.1")
internal inline fun AtomicIntegerArray.compareAndExchangeIntArray(
    index: Int,
    expectedValue: Int,
    newValue: Int
): Int {
    // This is the same retry loop applied to one slot. An index outside the array makes get throw
    // IndexOutOfBoundsException before any write happens.
    while (true) {
        val curValue = get(index)
        if (expectedValue != curValue) return curValue
        if (compareAndSet(index, expectedValue, newValue)) return expectedValue
    }
}

@PublishedApi
@SinceKotlin("2.1")
internal inline fun AtomicLong.compareAndExchangeLong(
    expectedValue: Long,
    newValue: Long
): Long {
    while (true) {
        val curValue = get()
        if (expectedValue != curValue) return curValue
        if (compareAndSet(expectedValue, newValue)) return expectedValue
    }
}

@PublishedApi
@SinceKotlin("2.1")
internal inline fun AtomicLongArray.compareAndExchangeLongArray(
    index: Int,
    expectedValue: Long,
    newValue: Long
): Long {
    while (true) {
        val curValue = get(index)
        if (expectedValue != curValue) return curValue
        if (compareAndSet(index, expectedValue, newValue)) return expectedValue
    }
}

@PublishedApi
@SinceKotlin("2.1")
internal inline fun <T> AtomicReference<T>.compareAndExchangeReference(
    expectedValue: T,
    newValue: T
): T {
    while (true) {
        val curValue = get()
        // The match uses identity (!==), the same rule compareAndSet uses for references. An equal
        // but distinct object counts as a mismatch, and the current reference is returned.
        if (expectedValue !== curValue) return curValue
        if (compareAndSet(expectedValue, newValue)) return expectedValue
    }
}

@PublishedApi
@SinceKotlin("2.1")
internal inline fun <T> AtomicReferenceArray<T>.compareAndExchangeReferenceArray(
    index: Int,
    expectedValue: T,
    newValue: T
): T {
    while (true) {
        val curValue = get(index)
        if (expectedValue !== curValue) return curValue
        if (compareAndSet(index, expectedValue, newValue)) return expectedValue
    }
}

@PublishedApi
@SinceKotlin("2.1")
internal inline fun AtomicBoolean.compareAndExchangeBoolean(
    expectedValue: Boolean,
    newValue: Boolean
): Boolean {
    while (true) {
        val curValue = get()
        // A Boolean has only two values, so a mismatch always returns !expectedValue.
        if (expectedValue != curValue) return curValue
        if (compareAndSet(expectedValue, newValue)) return expectedValue
    }
}

/**
 * These functions and the ones below hand back this same instance with no copy, so a write through
 * either name is visible through the other.
 */
@SinceKotlin("2.1")
@ExperimentalAtomicApi
public fun AtomicBoolean.asAtomicBoolean(): AtomicBoolean = this

@SinceKotlin("2.1")
@ExperimentalAtomicApi
public fun AtomicInteger.asAtomicInt(): AtomicInteger = this

@SinceKotlin("2.1")
@ExperimentalAtomicApi
public fun AtomicLong.asAtomicLong(): AtomicLong = this

@SinceKotlin("2.1")
@ExperimentalAtomicApi
public fun <T> AtomicReference<T>.asAtomicReference(): AtomicReference<T> = this

@SinceKotlin("2.1")
@ExperimentalAtomicApi
public fun AtomicBoolean.toAtomicBoolean(): AtomicBoolean = this

@SinceKotlin("2.1")
@ExperimentalAtomicApi
public fun AtomicInteger.toAtomicInt(): AtomicInteger = this

@SinceKotlin("2.1")
@ExperimentalAtomicApi
public fun AtomicLong.toAtomicLong(): AtomicLong = this

@SinceKotlin("2.1")
@ExperimentalAtomicApi
public fun <T> AtomicReference<T>.toAtomicReference(): AtomicReference<T> = this
