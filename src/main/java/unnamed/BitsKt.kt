/*
 * Bit counting, bit isolation and rotation for Byte and Short, built on the Int methods of
 * java.lang.Integer. Most of them first mask the widened value to its own width (0xFF or 0xFFFF),
 * so sign extension of negative values adds no one bits. They then correct the 32-bit result back
 * to 8 or 16 bits.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.internal.InlineOnly

@SinceKotlin("1.4")
@InlineOnly
public inline fun Byte.countOneBits(): Int = Integer.bitCount(toInt() and 0xFF)

@SinceKotlin("1.4")
@InlineOnly
public inline fun Short.countOneBits(): Int = Integer.bitCount(toInt() and 0xFFFF)

@SinceKotlin("1.4")
@InlineOnly
public inline fun Byte.countLeadingZeroBits(): Int = Integer.numberOfLeadingZeros(toInt() and 0xFF) - (Int.SIZE_BITS - Byte.SIZE_BITS)

@SinceKotlin("1.4")
@InlineOnly
public inline fun Short.countLeadingZeroBits(): Int = Integer.numberOfLeadingZeros(toInt() and 0xFFFF) - (Int.SIZE_BITS - Short.SIZE_BITS)

@SinceKotlin("1.4")
@InlineOnly
public inline fun Byte.countTrailingZeroBits(): Int = Integer.numberOfTrailingZeros(toInt() or 0x100)

@SinceKotlin("1.4")
@InlineOnly
public inline fun Short.countTrailingZeroBits(): Int = Integer.numberOfTrailingZeros(toInt() or 0x10000)

@SinceKotlin("1.4")
@InlineOnly
public inline fun Byte.takeHighestOneBit(): Byte = Integer.highestOneBit(toInt() and 0xFF).toByte()

@SinceKotlin("1.4")
@InlineOnly
public inline fun Short.takeHighestOneBit(): Short = Integer.highestOneBit(toInt() and 0xFFFF).toShort()

/**
 * No mask is needed because sign extension only adds bits above the lowest set bit. For -128 the
 * lowest bit is 0x80, and toByte turns that back into -128.
 */
@SinceKotlin("1.4")
@InlineOnly
public inline fun Byte.takeLowestOneBit(): Byte = Integer.lowestOneBit(toInt()).toByte()

@SinceKotlin("1.4")
@InlineOnly
public inline fun Short.takeLowestOneBit(): Short = Integer.lowestOneBit(toInt()).toShort()

@SinceKotlin("1.6")
@WasExperimental(ExperimentalStdlibApi::class)
public fun Byte.rotateLeft(bitCount: Int): Byte {
    // Only the low three bits of bitCount are used, so out-of-range counts wrap: -1 becomes 7 and
    // 9 becomes 1.
    val bitCount = bitCount and (Byte.SIZE_BITS - 1) // 0..7
    // Bits shifted past bit 7 come back through the right shift by 8 - n, and toByte drops the
    // overflow. For 0x81 rotated by 1: 0x102 or 0x01 gives 0x103, which becomes 0x03.
    return ((this.toInt() and 0xFF shl bitCount) or (this.toInt() and 0xFF ushr (Byte.SIZE_BITS - bitCount))).toByte()
}

@SinceKotlin("1.6")
@WasExperimental(ExperimentalStdlibApi::class)
public fun Short.rotateLeft(bitCount: Int): Short {
    val bitCount = bitCount and (Short.SIZE_BITS - 1) // 0..15
    return ((this.toInt() and 0xFFFF shl bitCount) or (this.toInt() and 0xFFFF ushr (Short.SIZE_BITS - bitCount))).toShort()
}

@SinceKotlin("1.6")
@WasExperimental(ExperimentalStdlibApi::class)
public fun Byte.rotateRight(bitCount: Int): Byte {
    val bitCount = bitCount and (Byte.SIZE_BITS - 1) // 0..7
    // For example, 0x01 rotated right by 1: 0x00 or 0x80 gives 0x80, which is -128 as a Byte.
    return ((this.toInt() and 0xFF ushr bitCount) or (this.toInt() and 0xFF shl (Byte.SIZE_BITS - bitCount))).toByte()
}

@SinceKotlin("1.6")
@WasExperimental(ExperimentalStdlibApi::class)
public fun Short.rotateRight(bitCount: Int): Short {
    val bitCount = bitCount and (Short.SIZE_BITS - 1) // 0..15
    return ((this.toInt() and 0xFFFF ushr bitCount) or (this.toInt() and 0xFFFF shl (Short.SIZE_BITS - bitCount))).toShort()
}
