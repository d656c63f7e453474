/*
 * Implements unsigned Int and Long conversions, comparison, division, remainder and string
 * formatting on the signed bit patterns that UInt and ULong wrap. Comparison flips the sign bit,
 * and 32-bit division widens to a masked Long. 64-bit division and formatting halve the dividend
 * first so signed division applies, then correct the result by one step. Double conversions clamp
 * to the type's bounds and split the range at the signed maximum.
 */
package unnamed

/**
 * NaN becomes 0, and out-of-range values saturate at the bounds. Values above Int.MAX_VALUE are
 * shifted down, converted and shifted back, because toInt alone would clamp them.
 */
@PublishedApi
internal fun doubleToUInt(value: Double): UInt = when {
    value.isNaN() -> 0u
    value <= uintToDouble(UInt.MIN_VALUE) -> UInt.MIN_VALUE
    value >= uintToDouble(UInt.MAX_VALUE) -> UInt.MAX_VALUE
    value <= Int.MAX_VALUE.toDouble() -> value.toInt().toUInt()
    else -> (value - Int.MAX_VALUE.toDouble()).toInt().toUInt() + Int.MAX_VALUE.toUInt()
}

@PublishedApi
internal fun doubleToULong(value: Double): ULong = when {
    value.isNaN() -> 0u
    value <= uLongToDouble(ULong.MIN_VALUE) -> ULong.MIN_VALUE
    value >= uLongToDouble(ULong.MAX_VALUE) -> ULong.MAX_VALUE
    value < Long.MAX_VALUE.toDouble() -> value.toLong().toULong()
    else -> (value - Long.MAX_VALUE.toDouble()).toLong().toULong() + Long.MIN_VALUE.toULong()
}

@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal inline fun floatToUInt(value: Float): UInt = doubleToUInt(value.toDouble())

@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal inline fun floatToULong(value: Float): ULong = doubleToULong(value.toDouble())

/**
 * XOR with the sign bit maps unsigned order onto signed order: 0u becomes Int.MIN_VALUE and
 * UInt.MAX_VALUE becomes Int.MAX_VALUE.
 */
@PublishedApi
internal fun compareUInt(v1: UInt, v2: UInt) : Int = (v1.toInt() xor Int.MIN_VALUE).compareTo(v2.toInt() xor Int.MIN_VALUE)

/**
 * Masking to the low 32 bits gives exact non-negative Long operands. A zero divisor throws
 * ArithmeticException from the Long division.
 */
@PublishedApi
internal fun divideUInt(v1: UInt, v2: UInt) : UInt =
    ((v1.toInt().toLong() and 0xFFFFFFFFL) / (v2.toInt().toLong() and 0xFFFFFFFFL)).toInt().toUInt()

@PublishedApi
internal fun remainderUInt(v1: UInt, v2: UInt) : UInt =
    ((v1.toInt().toLong() and 0xFFFFFFFFL) % (v2.toInt().toLong() and 0xFFFFFFFFL)).toInt().toUInt()

/**
 * The low 31 bits are added directly, and the top bit contributes 2^30 doubled, which is 2^31, so
 * no negative Int reaches the double.
 */
@PublishedApi
internal fun uintToDouble(value: UInt) : Double =
    (value.toInt() and Int.MAX_VALUE) + (value.toInt() ushr 31 shl 30).toDouble() * 2

@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal inline fun uintToFloat(value: UInt) : Float = uintToDouble(value).toFloat()

@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal inline fun uintToLong(value: UInt) : Long = value.toInt().toLong() and 0xFFFFFFFFL

/**
 * Returns a string representation of this [UInt] value in decimal radix.
 */
public fun UInt.toString(): String = (toInt().toLong() and 0xFFFFFFFFL).toString()

/**
 * Returns a string representation of this [UInt] value in the specified [radix].
 *
 * @param radix must be in the range 2..36, otherwise an exception is thrown.
 */
@Suppress("NOTHING_TO_INLINE")
public inline fun UInt.toString(radix: Int): String = (toInt().toLong() and 0xFFFFFFFFL).toULong().toString(radix)

@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal inline fun uintToULong(value: UInt) : ULong = (value.toInt().toLong() and 0xFFFFFFFFL).toULong()

@PublishedApi
internal fun compareULong(v1: ULong, v2: ULong) : Int = (v1.toLong() xor Long.MIN_VALUE).compareTo(v2.toLong() xor Long.MIN_VALUE)

@PublishedApi
internal fun divideULong(v1: ULong, v2: ULong) : ULong {
    val dividend = v1.toLong()
    val divisor = v2.toLong()
    if (divisor < 0L) {
        // The divisor is at least 2^63, so the quotient can only be 0 or 1
        return if (java.lang.Long.compareUnsigned(dividend, divisor) < 0) 0uL else 1uL
    }
    if (dividend >= 0L) {
        return (dividend / divisor).toULong()
    }
    // Halving makes the dividend non-negative, so the doubled quotient falls short by at most one.
    // For 2^64-1 over 10, this gives 1844674407370955160 with remainder 15. Because 15 is at least
    // 10, the result becomes 1844674407370955161.
    val quotient = ((dividend ushr 1) / divisor) shl 1
    val rem = dividend - quotient * divisor
    return (quotient + if (java.lang.Long.compareUnsigned(rem, divisor) < 0) 0 else 1).toULong()
}

@PublishedApi
internal fun remainderULong(v1: ULong, v2: ULong) : ULong {
    val dividend = v1.toLong()
    val divisor = v2.toLong()
    if (divisor < 0L) {
        return if (java.lang.Long.compareUnsigned(dividend, divisor) < 0) v1 else (dividend - divisor).toULong()
    }
    if (dividend >= 0L) {
        return (dividend % divisor).toULong()
    }
    // Uses the same halving as divideULong. The leftover is below twice the divisor, so one
    // subtraction finishes it, turning 15 into 5 for 2^64-1 modulo 10.
    val rem = dividend - (((dividend ushr 1) / divisor) shl 1) * divisor
    return (rem - if (java.lang.Long.compareUnsigned(rem, divisor) < 0) 0L else divisor).toULong()
}

@PublishedApi
internal fun uLongToDouble(value: ULong) : Double {
    // The upper 53 bits and the lower 11 bits are each non-negative as a Long, so both convert
    // without a sign error before they are recombined.
    return (value.toLong() ushr 11).toDouble() * 2048 + (value.toLong() and 0x7FFL)
}

@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal inline fun uLongToFloat(value: ULong) : Float {
    return uLongToDouble(value).toFloat()
}

/**
 * Returns a string representation of this [ULong] value in decimal radix.
 */
public fun ULong.toString(): String = toString(10)

/**
 * Returns a string representation of this [ULong] value in the specified [radix].
 *
 * @param radix must be in the range 2..36, otherwise an exception is thrown.
 */
public fun ULong.toString(radix: Int): String {
    val value = toLong()
    if (value >= 0L) return value.toString(radix)

    val longRadix = radix.toLong()
    // Values at or above 2^63 split into all digits but the last, taken from the halved quotient,
    // plus one final digit from the corrected remainder. ULong.MAX_VALUE in radix 10 gives
    // "1844674407370955161" and then "5".
    var quotient = ((value ushr 1) / longRadix) shl 1
    var remainder = value - quotient * longRadix
    if (remainder >= longRadix) {
        remainder -= longRadix
        quotient += 1L
    }

    return quotient.toString(radix) + remainder.toString(radix)
}

@SinceKotlin("1.5")
fun minUInt(first: kotlin.UInt, second: kotlin.UInt): kotlin.UInt = minOf(first, second)

@SinceKotlin("1.5")
fun minULong(first: kotlin.ULong, second: kotlin.ULong): kotlin.ULong = minOf(first, second)

@SinceKotlin("1.5")
fun maxUInt(first: kotlin.UInt, second: kotlin.UInt): kotlin.UInt = maxOf(first, second)

@SinceKotlin("1.5")
fun maxULong(first: ULong, second: kotlin.ULong): kotlin.ULong = maxOf(first, second)
