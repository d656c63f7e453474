/*
 * Unsigned 16-bit integer held as an inline wrapper over a raw Short. Arithmetic widens both
 * operands to UInt, or to ULong when the other operand is a ULong, so sums and products are not
 * cut to 16 bits. The exceptions are inc, dec, the bitwise operators and mod with a UByte or
 * UShort divisor, which return 16 bits or fewer. Comparisons and conversions read the raw bits as
 * unsigned through a 0xFFFF mask.
 */
package unnamed

import kotlin.experimental.and
import kotlin.experimental.inv
import kotlin.experimental.or
import kotlin.experimental.xor

/**
 * The raw Short holds the same 16 bits. For example, raw -1 is the unsigned value 65535.
 */
@SinceKotlin(version = "1.5")
@JvmInline
public value class UShort @PublishedApi internal constructor(
    @PublishedApi internal val data: Short
) : Comparable<UShort> {

    /**
     * Wraps within 16 bits: MAX_VALUE.inc() gives raw 0, and MIN_VALUE.dec() gives raw -1, that is
     * 65535.
     */
    public operator fun inc(): UShort = UShort(data.inc())

    public operator fun dec(): UShort = UShort(data.dec())

    /**
     * Widening first keeps the carry. For example, 65535 + 1u gives UInt 65536 rather than
     * wrapping to 0.
     */
    public operator fun plus(other: UByte): UInt = this + other.toUInt()

    public operator fun plus(other: UInt): UInt = this.toUInt().plus(other)

    public operator fun plus(other: ULong): ULong = this.toULong().plus(other)

    public operator fun plus(other: UShort): UInt = this.toUInt().plus(other.toUInt())

    /**
     * Subtraction wraps at 32 bits, not 16. For example, 0 - 1 gives UInt 4294967295.
     */
    public operator fun minus(other: UByte): UInt = this - other.toUInt()

    public operator fun minus(other: UInt): UInt = this.toUInt().minus(other)

    public operator fun minus(other: ULong): ULong = this.toULong().minus(other)

    public operator fun minus(other: UShort): UInt = this.toUInt().minus(other.toUInt())

    public operator fun times(other: UByte): UInt = this * other.toUInt()

    public operator fun times(other: UInt): UInt = this.toUInt().times(other)

    public operator fun times(other: ULong): ULong = this.toULong().times(other)

    public operator fun times(other: UShort): UInt = this.toUInt().times(other.toUInt())

    /**
     * Division happens on the widened UInt value, so the raw sign bit never makes a quotient
     * negative.
     */
    public operator fun div(other: UByte): UInt = this.toUInt().div(other)

    public operator fun div(other: UInt): UInt = this.toUInt().div(other)

    public operator fun div(other: ULong): ULong = this.toULong().div(other)

    public operator fun div(other: UShort): UInt = this.toUInt().div(other.toUInt())

    public operator fun rem(other: UByte): UInt = this.toUInt().rem(other)

    public operator fun rem(other: UInt): UInt = this.toUInt().rem(other)

    public operator fun rem(other: ULong): ULong = this.toULong().rem(other)

    public operator fun rem(other: UShort): UInt = this.toUInt().rem(other.toUInt())

    /**
     * For unsigned operands floorDiv equals div, because no quotient is negative.
     */
    public fun floorDiv(other: UByte): UInt = this.toUInt().div(other.toUInt())

    public fun floorDiv(other: UInt): UInt = this.toUInt().div(other)

    public fun floorDiv(other: ULong): ULong = this.toULong().div(other)

    public fun floorDiv(other: UShort): UInt = this.toUInt().div(other.toUInt())

    /**
     * The remainder is less than the divisor, so it fits the divisor's type. For example, 300 mod
     * 256 gives 44 as a UByte.
     */
    public fun mod(other: UByte): UByte = this.toUInt().rem(other.toUInt()).toUByte()

    public fun mod(other: UInt): UInt = this.toUInt().rem(other)

    public fun mod(other: ULong): ULong = this.toULong().rem(other)

    /**
     * Narrowing back to Short loses nothing, since the remainder is below the UShort divisor.
     */
    public fun mod(other: UShort): UShort = UShort(this.toUInt().rem(other.toUInt()).toShort())

    /**
     * Both ends are widened, so the resulting range is a UIntRange over values 0..65535.
     */
    public inline operator fun rangeTo(other: UShort): UIntRange =
        UIntRange(this.toUInt(), other.toUInt())

    @SinceKotlin("1.9")
    public inline operator fun rangeUntil(other: UShort): UIntRange =
        this.toUInt() until other.toUInt()

    /**
     * Bitwise operators act directly on the raw Short bits, so no widening or masking is needed.
     */
    public infix fun and(other: UShort): UShort = UShort((data and other.data))

    public infix fun or(other: UShort): UShort = UShort((data or other.data))

    public infix fun xor(other: UShort): UShort = UShort((data xor other.data))

    public inline fun inv(): UShort = UShort(data.inv())

    /**
     * Comparisons go through masked Int values, so 65535 ranks above 1 even though its raw Short
     * is -1.
     */
    public operator fun compareTo(other: UByte): Int = this.toInt().compareTo(other.toInt())

    public operator fun compareTo(other: UInt): Int = this.toUInt().compareTo(other)

    public operator fun compareTo(other: ULong): Int = this.toULong().compareTo(other)

    override operator fun compareTo(other: UShort): Int =
        this.toInt().compareTo(other.toInt())

    /**
     * Keeps only the low 8 bits of the raw value.
     */
    public inline fun toByte(): Byte = data.toByte()
    public inline fun toShort(): Short = data
    /**
     * Sign extension would turn raw -1 into Int -1. The mask clears the upper bits, giving 65535.
     */
    public inline fun toInt(): Int = data.toInt() and 0xFFFF
    public inline fun toLong(): Long = data.toLong() and 0xFFFF
    public inline fun toUByte(): UByte = data.toUByte()
    public inline fun toUShort(): UShort = this
    public inline fun toUInt(): UInt = this.toInt().toUInt()
    public inline fun toULong(): ULong = this.toLong().toULong()

    public inline fun toFloat(): Float = this.toDouble().toFloat()
    /**
     * Goes through UInt so the result is never negative, and 65535 converts as 65535.0.
     */
    public inline fun toDouble(): Double = this.toUInt().toDouble()

    /**
     * Prints the unsigned decimal value, for example 65535 rather than -1.
     */
    public override fun toString(): String = this.toInt().toString()

    public companion object {
        /**
         * A constant holding the minimum value an instance of UShort can have.
         */
        public val MIN_VALUE: UShort = UShort(0)

        /**
         * A constant holding the maximum value an instance of UShort can have.
         */
        public val MAX_VALUE: UShort = UShort(-1)

        /**
         * The number of bytes used to represent an instance of UShort in a binary form.
         */
        public const val SIZE_BYTES: Int = Short.SIZE_BYTES

        /**
         * The number of bits used to represent an instance of UShort in a binary form.
         */
        public const val SIZE_BITS: Int = Short.SIZE_BITS
    }
}
