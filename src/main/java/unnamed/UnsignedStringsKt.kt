package unnamed

import kotlin.ExperimentalUnsignedTypes
import kotlin.SinceKotlin

/**
 * Returns a string representation of this [ULong] value in the specified [radix].
 */
@SinceKotlin("1.5")
@OptIn(ExperimentalUnsignedTypes::class)
public fun ULong.toUnsignedString(radix: Int): String = uLongToStringRadix(toLong(), checkRadix(radix))

/**
 * Returns a string representation of this [UByte] value in the specified [radix].
 */
@SinceKotlin("1.5")
@OptIn(ExperimentalUnsignedTypes::class)
public fun UByte.toUnsignedString(radix: Int): String = toInt().and(0xFF).toString(radix)

/**
 * Returns a string representation of this [UInt] value in the specified [radix].
 */
@SinceKotlin("1.5")
@OptIn(ExperimentalUnsignedTypes::class)
public fun UInt.toUnsignedString(radix: Int): String = uLongToStringRadix(toLong().and(0xFFFFFFFFL), checkRadix(radix))

/**
 * Returns a string representation of this [UShort] value in the specified [radix].
 */
@SinceKotlin("1.5")
@OptIn(ExperimentalUnsignedTypes::class)
public fun UShort.toUnsignedString(radix: Int): String = toInt().and(0xFFFF).toString(radix)

/**
 * Parses the string as a [UByte] number and returns the result,
 * or fails if the string is not a valid representation of a [UByte] number.
 */
@SinceKotlin("1.5")
@OptIn(ExperimentalUnsignedTypes::class)
public fun String.parseUnsignedByte(): UByte = parseUnsignedByteOrNull() ?: StringNumbers.throwInvalidNumber(this)

/**
 * Parses the string as a [UByte] number and returns the result
 * or `null` if the string is not a valid representation of a number.
 */
@SinceKotlin("1.5")
@OptIn(ExperimentalUnsignedTypes::class)
public fun String.parseUnsignedByteOrNull(): UByte? = parseUnsignedByteOrNull(10)

/**
 * Parses the string as a [UShort] number and returns the result,
 * or fails if the string is not a valid representation of a [UShort] number.
 */
@SinceKotlin("1.5")
@OptIn(ExperimentalUnsignedTypes::class)
public fun String.parseUnsignedShort(): UShort = parseUnsignedShortOrNull() ?: StringNumbers.throwInvalidNumber(this)

/**
 * Parses the string as a [UShort] number and returns the result
 * or `null` if the string is not a valid representation of a number.
 */
@SinceKotlin("1.5")
@OptIn(ExperimentalUnsignedTypes::class)
public fun String.parseUnsignedShortOrNull(): UShort? = parseUnsignedShortOrNull(10)

/**
 * Parses the string as a [UInt] number and returns the result,
 * or fails if the string is not a valid representation of a [UInt] number.
 */
@SinceKotlin("1.5")
@OptIn(ExperimentalUnsignedTypes::class)
public fun String.parseUnsignedInt(): UInt = parseUnsignedIntOrNull() ?: StringNumbers.throwInvalidNumber(this)

/**
 * Parses the string as a [UInt] number and returns the result
 * or `null` if the string is not a valid representation of a number.
 */
@SinceKotlin("1.5")
@OptIn(ExperimentalUnsignedTypes::class)
public fun String.parseUnsignedIntOrNull(): UInt? = parseUnsignedIntOrNull(10)

/**
 * Parses the string as a [ULong] number and returns the result,
 * or fails if the string is not a valid representation of a [ULong] number.
 */
@SinceKotlin("1.5")
@OptIn(ExperimentalUnsignedTypes::class)
fun String.parseUnsignedLong(): ULong = parseUnsignedLongOrNull() ?: StringNumbers.throwInvalidNumber(this)

/**
 * Parses the string as a [ULong] number and returns the result
 * or `null` if the string is not a valid representation of a number.
 */
@SinceKotlin("1.5")
@OptIn(ExperimentalUnsignedTypes::class)
fun String.parseUnsignedLongOrNull(): ULong? = parseUnsignedLongOrNull(10)

/**
 * Parses the string as a [UByte] number in the specified [radix] and returns the result,
 * or fails if the string is not a valid representation of a number.
 */
@SinceKotlin("1.5")
@OptIn(ExperimentalUnsignedTypes::class)
public fun String.parseUnsignedByte(radix: Int): UByte = parseUnsignedByteOrNull(radix) ?: StringNumbers.throwInvalidNumber(this)
/**
 * Parses the string as a [UByte] number in the specified [radix] and returns the result
 * or `null` if the string is not a valid representation of a number.
 */
@SinceKotlin("1.5")
@OptIn(ExperimentalUnsignedTypes::class)
public fun String.parseUnsignedByteOrNull(radix: Int): UByte? = parseUnsignedIntOrNull(radix)?.let {
    // Parsing goes through UInt and then range-checks, so "255" gives 255 but "256" gives null
    // instead of wrapping to 0.
    if (it > UByte.MAX_VALUE) null else it.toUByte()
}

/**
 * Parses the string as a [UInt] number in the specified [radix] and returns the result,
 * or fails if the string is not a valid representation of a number.
 */
@SinceKotlin("1.5")
@OptIn(ExperimentalUnsignedTypes::class)
public fun String.parseUnsignedInt(radix: Int): UInt = parseUnsignedIntOrNull(radix) ?: StringNumbers.throwInvalidNumber(this)

/**
 * Parses the string as a [UInt] number in the specified [radix] and returns the result
 * or `null` if the string is not a valid representation of a number.
 */
@SinceKotlin("1.5")
@OptIn(ExperimentalUnsignedTypes::class)
public fun String.parseUnsignedIntOrNull(radix: Int): UInt? {
    // The radix is checked before the empty-string test, so a bad radix is caught even for empty
    // input.
    checkRadix(radix)
    // An empty string gives null, which the non-null variants turn into throwInvalidNumber.
    if (isEmpty()) return null
    var start = 0

    // Only a leading '+' may precede the digits, and at least one digit must follow it.
    if (this[0] < '0') {
        // A lone "+" and any other leading character below '0', such as '-', give null.
        if (length == 1 || this[0] != '+') return null
        start = 1
    }

    val radixValue = radix.toUInt()
    // Starts as the bound that is safe for radix 36 and is widened once to the bound for this radix.
    var limit = 119304647u
    var result = 0u
    var index = start

    while (index < length) {
        val digit = digitOf(this[index], radix)
        // A single invalid digit rejects the whole string; no partial value is returned.
        if (digit < 0) return null
        if (result > limit) {
            // For radix 36 the widened bound equals the starting one, so this test cannot tell
            // them apart, but the recomputed bound is the same and the check below still rejects.
            if (limit != 119304647u) return null
            // For radix 10 this is 429496729, so "4294967295" passes this check on its last digit.
            limit = 4294967295u / radixValue
            if (result > limit) return null
        }
        // This cannot overflow because result <= UInt max / radix at this point.
        result *= radixValue
        val beforeAdd = result
        result += digit.toUInt()
        // The add can wrap. In radix 10, 4294967290 + 6 wraps to 0, which is below beforeAdd, so
        // "4294967296" gives null.
        if (result < beforeAdd) return null

        index++
    }

    return result
}

/**
 * Parses the string as a [ULong] number in the specified [radix] and returns the result,
 * or fails if the string is not a valid representation of a number.
 */
@SinceKotlin("1.5")
@OptIn(ExperimentalUnsignedTypes::class)
fun String.parseUnsignedLong(radix: Int): ULong = parseUnsignedLongOrNull(radix) ?: StringNumbers.throwInvalidNumber(this)

/**
 * Parses the string as a [ULong] number in the specified [radix] and returns the result
 * or `null` if the string is not a valid representation of a number.
 */
@SinceKotlin("1.5")
@OptIn(ExperimentalUnsignedTypes::class)
fun String.parseUnsignedLongOrNull(radix: Int): ULong? {
    checkRadix(radix)
    if (isEmpty()) return null
    var start = 0

    // Only a leading '+' may precede the digits, and at least one digit must follow it.
    if (this[0] < '0') {
        if (length == 1 || this[0] != '+') return null
        start = 1
    }

    val radixValue = radix.toULong()
    // Starts as the bound that is safe for radix 36 and is widened once to the bound for this radix.
    var limit = 512409557603043100uL
    var result = 0uL
    var index = start

    while (index < length) {
        val digit = digitOf(this[index], radix)
        if (digit < 0) return null
        if (result > limit) {
            // As in the UInt version, for radix 36 the widened bound equals the start, and the
            // recheck below still rejects.
            if (limit != 512409557603043100uL) return null
            // For radix 10 this is 1844674407370955161.
            limit = ULong.MAX_VALUE / radixValue
            if (result > limit) return null
        }
        result *= radixValue
        val beforeAdd = result
        result += digit.toUInt()
        // A wrapped sum is smaller than beforeAdd. For example, 18446744073709551610 + 6 wraps to
        // 0, so "18446744073709551616" gives null.
        if (result < beforeAdd) return null

        index++
    }

    return result
}

/**
 * Parses the string as a [UShort] number in the specified [radix] and returns the result,
 * or fails if the string is not a valid representation of a number.
 */
@SinceKotlin("1.5")
@OptIn(ExperimentalUnsignedTypes::class)
public fun String.parseUnsignedShort(radix: Int): UShort = parseUnsignedShortOrNull(radix) ?: StringNumbers.throwInvalidNumber(this)

/**
 * Parses the string as a [UShort] number in the specified [radix] and returns the result
 * or `null` if the string is not a valid representation of a number.
 */
@SinceKotlin("1.5")
@OptIn(ExperimentalUnsignedTypes::class)
public fun String.parseUnsignedShortOrNull(radix: Int): UShort? = parseUnsignedIntOrNull(radix)?.let {
    // Values above 65535, such as "65536", give null rather than being truncated.
    if (it > UShort.MAX_VALUE) null else it.toUShort()
}
