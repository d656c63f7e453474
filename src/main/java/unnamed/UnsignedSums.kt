package unnamed

import kotlin.SinceKotlin
import kotlin.jvm.JvmName

/**
 * Elements are widened to UInt before adding; an empty sequence gives 0.
 */
@SinceKotlin("1.5")
@JvmName("sumOfUByte")
public fun Sequence<UByte>.sumOfUByte(): UInt {
    var sum = 0u
    for (element in this) {
        sum += element
    }
    return sum
}

/**
 * Returns the sum of all elements in the sequence.
 */
@SinceKotlin("1.5")
@JvmName("sumOfUInt")
public fun Sequence<UInt>.sumOfUInt(): UInt {
    // Overflow wraps modulo 2^32 rather than failing, for example UInt.MAX_VALUE plus 1u gives 0u.
    var sum = 0u
    for (element in this) {
        sum += element
    }
    return sum
}

/**
 * Returns the sum of all elements in the sequence.
 */
@SinceKotlin("1.5")
@JvmName("sumOfULong")
public fun Sequence<ULong>.sumOfULong(): ULong {
    // The same wrap-around applies here, modulo 2^64.
    var sum = 0u.toULong()
    for (element in this) {
        sum += element
    }
    return sum
}

/**
 * Returns the sum of all elements in the sequence.
 */
@SinceKotlin("1.5")
@JvmName("sumOfUShort")
public fun Sequence<UShort>.sumOfUShort(): UInt {
    var sum = 0u
    for (element in this) {
        sum += element
    }
    return sum
}
