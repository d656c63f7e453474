package unnamed

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlin.SinceKotlin
import kotlin.concurrent.atomics.ExperimentalAtomicApi

/**
 * Each as- and to- function returns its receiver itself, never a copy, so updates through either
 * reference are shared.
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

/**
 * Both prefixes behave the same here; callers must still opt in to ExperimentalAtomicApi.
 */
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
