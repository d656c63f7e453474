package unnamed

import kotlin.ExperimentalUnsignedTypes
import kotlin.SinceKotlin

/**
 * Each ULong is stored as its Long bit pattern; for example, ULong.MAX_VALUE is held as -1.
 */
@ExperimentalUnsignedTypes
@SinceKotlin("1.3")
inline fun createUnsignedLongArray(size: Int, init: (Int) -> ULong): ULongArray = LongArray(size) { init(it).toLong() }.asULongArray()

/**
 * Creates a new array of the specified unsigned [elements].
 */
@ExperimentalUnsignedTypes
@SinceKotlin("1.3")
@Suppress("NOTHING_TO_INLINE")
inline fun unsignedlongArrayOf(vararg elements: ULong): ULongArray = elements
