package unnamed

import kotlin.ExperimentalUnsignedTypes
import kotlin.SinceKotlin
import kotlin.WasExperimental
import kotlin.internal.InlineOnly

/**
 * Converts this [Byte] value to [UShort].
 *
 * A negative value is sign-extended, so it wraps around to a large unsigned value.
 */
@SinceKotlin("1.5")
@WasExperimental(ExperimentalUnsignedTypes::class)
@InlineOnly
public inline fun Byte.toUShort(): UShort = toShort().toUShort()

/**
 * Converts this [Int] value to [UShort] by keeping only its lowest 16 bits.
 */
@SinceKotlin("1.5")
@WasExperimental(ExperimentalUnsignedTypes::class)
@InlineOnly
public inline fun Int.toUShort(): UShort = toShort().toUShort()

/**
 * Converts this [Long] value to [UShort] by keeping only its lowest 16 bits.
 */
@SinceKotlin("1.5")
@WasExperimental(ExperimentalUnsignedTypes::class)
@InlineOnly
public inline fun Long.toUShort(): UShort = toShort().toUShort()

/**
 * Converts this [Short] value to [UShort] with the same bits.
 *
 * A negative value wraps around to a large unsigned value.
 */
@SinceKotlin("1.5")
@WasExperimental(ExperimentalUnsignedTypes::class)
@InlineOnly
public inline fun Short.toUShort(): UShort = UShort(this)
