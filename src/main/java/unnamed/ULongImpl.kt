@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.ExperimentalStdlibApi
import kotlin.ExperimentalUnsignedTypes
import kotlin.SinceKotlin
import kotlin.WasExperimental
import kotlin.jvm.JvmInline

/**
 * Unsigned 64-bit integer whose bits are kept in a [Long].
 */
@JvmInline
@SinceKotlin("1.5")
@WasExperimental(ExperimentalUnsignedTypes::class)
public value class ULongImpl @PublishedApi @kotlin.internal.IntrinsicConstEvaluation internal constructor(@PublishedApi internal val data: Long) : Comparable<ULongImpl> {

    /**
     * The constants are raw 64-bit patterns stored as Long. MAX_VALUE is -1L: all 64 bits set,
     * which reads unsigned as 18446744073709551615. A signed Long comparison would therefore rank
     * it below MIN_VALUE (0L), so ordering must never use plain Long comparison. SIZE_BITS is
     * SIZE_BYTES times 8 (8 × 8 = 64).
     */
    companion object {
        /**
         * A constant holding the minimum value an instance of [ULongImpl] can have.
         */
        public const val MIN_VALUE: Long = 0L

        /**
         * A constant holding the maximum value an instance of [ULongImpl] can have.
         */
        public const val MAX_VALUE: Long = -1L

        /**
         * The number of bytes used to represent an instance of [ULongImpl] in a binary form.
         */
        public const val SIZE_BYTES: Int = 8

        /**
         * The number of bits used to represent an instance of [ULongImpl] in a binary form.
         */
        public const val SIZE_BITS: Int = 64
    }

    override fun compareTo(other: ULongImpl): Int = compareULong(this.data, other.data)

    /** Subtracts the other value from this value. */
    @kotlin.internal.InlineOnly
    public inline fun minusShort(other: UShortImpl): ULongImpl = ULongImpl(this.data - (other.data.toLong() and 0xFFFFL))

    /** Calculates the remainder of the division of this value by the other value. */
    @kotlin.internal.InlineOnly
    public inline fun remainderToByte(other: UByteImpl): UByteImpl = UByteImpl(java.lang.Long.remainderUnsigned(this.data, other.data.toLong() and 0xFFL).toByte())

    /** Calculates the remainder of the division of this value by the other value. */
    @kotlin.internal.InlineOnly
    public inline fun remainder(other: ULongImpl): ULongImpl = ULongImpl(java.lang.Long.remainderUnsigned(this.data, other.data))

    /** Calculates the remainder of the division of this value by the other value. */
    @kotlin.internal.InlineOnly
    public inline fun remainderToInt(other: UIntImpl): UIntImpl = UIntImpl(java.lang.Long.remainderUnsigned(this.data, other.data.toLong() and 0xFFFFFFFFL).toInt())


    /** Calculates the remainder of the division of this value by the other value. */
    @kotlin.internal.InlineOnly
    public inline fun remainderToShort(other: UShortImpl): UShortImpl = UShortImpl(java.lang.Long.remainderUnsigned(this.data, other.data.toLong() and 0xFFFFL).toShort())


    /** Performs a bitwise OR operation between the two values.  */
    @kotlin.internal.InlineOnly
    public inline fun or(other: ULongImpl): ULongImpl = ULongImpl(this.data or other.data)

    /** Adds the other value to this value. */
    @kotlin.internal.InlineOnly
    public inline fun plusByte(other: UByteImpl): ULongImpl = ULongImpl(this.data + (other.data.toLong() and 0xFFL))

    /** Adds the other value to this value. */
    @kotlin.internal.InlineOnly
    public inline fun plus(other: ULongImpl): ULongImpl = ULongImpl(this.data + other.data)

    /** Adds the other value to this value. */
    @kotlin.internal.InlineOnly
    public inline fun plusInt(other: UIntImpl): ULongImpl = ULongImpl(this.data + (other.data.toLong() and 0xFFFFFFFFL))

    /** Adds the other value to this value. */
    @kotlin.internal.InlineOnly
    public inline fun plusShort(other: UShortImpl): ULongImpl = ULongImpl(this.data + (other.data.toLong() and 0xFFFFL))

    /** Creates a range from this value to the specified [other] value. */
    @kotlin.internal.InlineOnly
    public inline operator fun rangeTo(other: ULongImpl): ULongRangeImpl = ULongRangeImpl(this, other)

    /**
     * Creates a range from this value up to but excluding the specified [other] value.
     *
     * If the [other] value is less than or equal to `this` value, then the returned range is empty.
     */
    @SinceKotlin("1.9")
    @kotlin.internal.InlineOnly
    @WasExperimental(ExperimentalStdlibApi::class)
    public inline operator fun rangeUntil(other: ULongImpl): ULongRangeImpl = ULongRangeFactory.untilRange(this, other)
    /** Calculates the remainder of the division of this value by the other value. */
    @kotlin.internal.InlineOnly
    public inline fun remainderByByte(other: UByteImpl): ULongImpl = ULongImpl(java.lang.Long.remainderUnsigned(this.data, other.data.toLong() and 0xFFL))
    /** Calculates the remainder of the division of this value by the other value. */
    @kotlin.internal.InlineOnly
    public inline fun remainderByLong(other: ULongImpl): ULongImpl = ULongImpl(remainderULong(this.data, other.data))

    /** Calculates the remainder of the division of this value by the other value. */
    @kotlin.internal.InlineOnly
    public inline fun remainderByInt(other: UIntImpl): ULongImpl = ULongImpl(java.lang.Long.remainderUnsigned(this.data, other.data.toLong() and 0xFFFFFFFFL))


    /** Calculates the remainder of the division of this value by the other value. */
    @kotlin.internal.InlineOnly
    public inline fun remainderByShort(other: UShortImpl): ULongImpl = ULongImpl(java.lang.Long.remainderUnsigned(this.data, other.data.toLong() and 0xFFFFL))


    /** Shifts this value left by [bitCount] bits. */
    @kotlin.internal.InlineOnly
    public inline fun shl(bitCount: Int): ULongImpl = ULongImpl(this.data shl bitCount)

    /** Shifts this value right by [bitCount] bits, filling the leftmost bits with zeros. */
    @kotlin.internal.InlineOnly
    public inline fun ushr(bitCount: Int): ULongImpl = ULongImpl(this.data ushr bitCount)

    /** Multiplies this value by the other value. */
    @kotlin.internal.InlineOnly
    public inline fun timesByte(other: UByteImpl): ULongImpl = ULongImpl(this.data * (other.data.toLong() and 0xFFL))

    /** Multiplies this value by the other value. */
    @kotlin.internal.InlineOnly
    public inline fun times(other: ULongImpl): ULongImpl = ULongImpl(this.data * other.data)

    /** Multiplies this value by the other value. */
    @kotlin.internal.InlineOnly
    public inline fun timesInt(other: UIntImpl): ULongImpl = ULongImpl(this.data * (other.data.toLong() and 0xFFFFFFFFL))

    /** Multiplies this value by the other value. */
    @kotlin.internal.InlineOnly
    public inline fun timesShort(other: UShortImpl): ULongImpl = ULongImpl(this.data * (other.data.toLong() and 0xFFFFL))

    /** Converts this [ULongImpl] value to [Byte], keeping the least significant 8 bits. */
    @kotlin.internal.InlineOnly
    public inline fun toByte(): Byte = this.data.toByte()
    /** Converts this [ULongImpl] value to [Double]. */
    @kotlin.internal.InlineOnly
    public inline fun toDouble(): Double = this.data.uLongToDouble()
    /** Converts this [ULongImpl] value to [Float]. */
    @kotlin.internal.InlineOnly
    public inline fun toFloat(): Float = this.data.uLongToDouble().toFloat()
    /** Converts this [ULongImpl] value to [Int], keeping the least significant 32 bits. */
    @kotlin.internal.InlineOnly
    public inline fun toInt(): Int = this.data.toInt()
    /** Performs a bitwise AND operation between the two values.  */
    @kotlin.internal.InlineOnly
    public inline fun and(other: ULongImpl): ULongImpl = ULongImpl(this.data and other.data)

    /** Returns the bits of this value as a [Long]. */
    @kotlin.internal.InlineOnly
    public inline fun toLong(): Long = this.data
    /** Returns this value. */
    @kotlin.internal.InlineOnly
    public inline fun toULong(): ULongImpl = this
    /** Converts this [ULongImpl] value to [Short], keeping the least significant 16 bits. */
    @kotlin.internal.InlineOnly
    public inline fun toShort(): Short = this.data.toShort()
    /**
     * Compares this value with the specified value for order.
     * Returns zero if this value is equal to the specified other value, a negative number if it's less than other,
     * or a positive number if it's greater than other.
     */
    @kotlin.internal.InlineOnly
    public inline operator fun compareTo(other: UByteImpl): Int = java.lang.Long.compareUnsigned(this.data, other.data.toLong() and 0xFFL)

    /** Returns the decimal string representation of this [ULongImpl] value. */
    public override fun toString(): String = uLongToStringRadix(this.data, 10)
    /** Converts this [ULongImpl] value to [UByteImpl], keeping the least significant 8 bits. */
    @kotlin.internal.InlineOnly
    public inline fun toUByte(): UByteImpl = UByteImpl(this.data.toByte())

    /** Converts this [ULongImpl] value to [UIntImpl], keeping the least significant 32 bits. */
    @kotlin.internal.InlineOnly
    public inline fun toUInt(): UIntImpl = UIntImpl(this.data.toInt())
    /**
     * Compares this value with the specified value for order.
     * Returns zero if this value is equal to the specified other value, a negative number if it's less than other,
     * or a positive number if it's greater than other.
     */
    @kotlin.internal.InlineOnly
    public inline operator fun compareTo(other: UIntImpl): Int = java.lang.Long.compareUnsigned(this.data, other.data.toLong() and 0xFFFFFFFFL)

    /**
     * Compares this value with the specified value for order.
     * Returns zero if this value is equal to the specified other value, a negative number if it's less than other,
     * or a positive number if it's greater than other.
     */
    @kotlin.internal.InlineOnly
    public inline operator fun compareTo(other: UShortImpl): Int = java.lang.Long.compareUnsigned(this.data, other.data.toLong() and 0xFFFFL)

    /** Converts this [ULongImpl] value to [UShortImpl], keeping the least significant 16 bits. */
    @kotlin.internal.InlineOnly
    public inline fun toUShort(): UShortImpl = UShortImpl(this.data.toShort())



    /** Decrements this [ULongImpl] value by 1. */
    @kotlin.internal.InlineOnly
    public inline fun dec(): ULongImpl = ULongImpl(this.data - 1L)

    /** Divides this value by the other value. */
    @kotlin.internal.InlineOnly
    public inline fun divideByByte(other: UByteImpl): ULongImpl = ULongImpl(java.lang.Long.divideUnsigned(this.data, other.data.toLong() and 0xFFL))
    /** Divides this value by the other value. */
    @kotlin.internal.InlineOnly
    public inline fun divideByLong(other: ULongImpl): ULongImpl = ULongImpl(divideULong(this.data, other.data))
    /** Divides this value by the other value. */
    @kotlin.internal.InlineOnly
    public inline fun divideByInt(other: UIntImpl): ULongImpl = ULongImpl(java.lang.Long.divideUnsigned(this.data, other.data.toLong() and 0xFFFFFFFFL))

    /** Divides this value by the other value. */
    @kotlin.internal.InlineOnly
    public inline fun divideByShort(other: UShortImpl): ULongImpl = ULongImpl(java.lang.Long.divideUnsigned(this.data, other.data.toLong() and 0xFFFFL))


    /** Increments this [ULongImpl] value by 1. */
    @kotlin.internal.InlineOnly
    public inline fun inc(): ULongImpl = ULongImpl(this.data + 1L)

    /** Inverts all bits of this value. */
    @kotlin.internal.InlineOnly
    public inline fun inv(): ULongImpl = ULongImpl(this.data.inv())

    /** Performs a bitwise XOR operation between the two values. */
    @kotlin.internal.InlineOnly
    public inline fun xor(other: ULongImpl): ULongImpl = ULongImpl(this.data xor other.data)

    /** Subtracts the other value from this value. */
    @kotlin.internal.InlineOnly
    public inline fun minusByte(other: UByteImpl): ULongImpl = ULongImpl(this.data - (other.data.toLong() and 0xFFL))

    /** Subtracts the other value from this value. */
    @kotlin.internal.InlineOnly
    public inline fun minus(other: ULongImpl): ULongImpl = ULongImpl(this.data - other.data)

    /** Subtracts the other value from this value. */
    @kotlin.internal.InlineOnly
    public inline fun minusInt(other: UIntImpl): ULongImpl = ULongImpl(this.data - (other.data.toLong() and 0xFFFFFFFFL))


    /** Divides this value by the other value. */
    @kotlin.internal.InlineOnly
    public inline fun divideByByteUnsigned(other: UByteImpl): ULongImpl = ULongImpl(java.lang.Long.divideUnsigned(this.data, other.data.toLong() and 0xFFL))
    /** Divides this value by the other value. */
    @kotlin.internal.InlineOnly
    public inline fun divideByLongUnsigned(other: ULongImpl): ULongImpl = ULongImpl(java.lang.Long.divideUnsigned(this.data, other.data))
    /** Divides this value by the other value. */
    @kotlin.internal.InlineOnly
    public inline fun divideByIntUnsigned(other: UIntImpl): ULongImpl = ULongImpl(java.lang.Long.divideUnsigned(this.data, other.data.toLong() and 0xFFFFFFFFL))


    /** Divides this value by the other value. */
    @kotlin.internal.InlineOnly
    public inline fun divideByShortUnsigned(other: UShortImpl): ULongImpl = ULongImpl(java.lang.Long.divideUnsigned(this.data, other.data.toLong() and 0xFFFFL))

}
