@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.ExperimentalUnsignedTypes
import kotlin.SinceKotlin
import kotlin.WasExperimental

/**
 * Converts this [Byte] value to [ULong].
 *
 * Widens the value to 64-bit size and reinterprets it as an unsigned number.
 */
@SinceKotlin("1.5")
@kotlin.internal.InlineOnly
@WasExperimental(ExperimentalUnsignedTypes::class)
public inline fun Byte.toULong(): ULong = ULong(this.toLong())

/**
 * Converts this [Double] value to [ULong].
 */
@SinceKotlin("1.5")
@kotlin.internal.InlineOnly
@WasExperimental(ExperimentalUnsignedTypes::class)
public inline fun Double.toULong(): ULong = doubleToULong(this)

/**
 * Converts this [Float] value to [ULong].
 */
@SinceKotlin("1.5")
@kotlin.internal.InlineOnly
@WasExperimental(ExperimentalUnsignedTypes::class)
public inline fun Float.toULong(): ULong = doubleToULong(this.toDouble())

/**
 * Converts this [Int] value to [ULong].
 *
 * Widens the value to 64-bit size and reinterprets it as an unsigned number.
 */
@SinceKotlin("1.5")
@kotlin.internal.InlineOnly
@WasExperimental(ExperimentalUnsignedTypes::class)
public inline fun Int.toULong(): ULong = ULong(this.toLong())

/**
 * Converts this [Long] value to [ULong].
 *
 * Reinterprets the value as an unsigned number.
 */
@SinceKotlin("1.5")
@kotlin.internal.InlineOnly
@WasExperimental(ExperimentalUnsignedTypes::class)
public inline fun Long.toULong(): ULong = ULong(this)

/**
 * Converts this [Short] value to [ULong].
 *
 * Widens the value to 64-bit size and reinterprets it as an unsigned number.
 */
@SinceKotlin("1.5")
@kotlin.internal.InlineOnly
@WasExperimental(ExperimentalUnsignedTypes::class)
public inline fun Short.toULong(): ULong = ULong(this.toLong())
