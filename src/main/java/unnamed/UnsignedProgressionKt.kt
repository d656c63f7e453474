package unnamed

/**
 * Calculates the difference of numbers in unsigned modulo arithmetic.
 */
@OptIn(ExperimentalUnsignedTypes::class)
internal fun differenceModulo(a: UInt, b: UInt, c: UInt): UInt {
    // Both remainders are below c, so when ac < bc the subtraction wraps and adding c wraps back
    // into 0 until c. Example: a=1, b=3, c=4 gives 1-3+4 = 2. A zero c throws ArithmeticException.
    val ac = a % c
    val bc = b % c
    return if (ac >= bc)  ac - bc else  ac - bc + c
}

/**
 * Calculates the difference of numbers in unsigned modulo arithmetic.
 */
@OptIn(ExperimentalUnsignedTypes::class)
internal fun differenceModulo(a: ULong, b: ULong, c: ULong): ULong {
    // Same wrap-around rule as the UInt overload. Example: a=7, b=2, c=3 gives 1-2+3 = 2.
    val ac = a % c
    val bc = b % c
    return if (ac >= bc)  ac - bc else  ac - bc + c
}

/**
 * Calculates the last element of an unsigned `Long` progression.
 * @param start - first element of the progression
 * @param end - ending bound for the progression
 * @param step - increment, or difference of successive elements in the progression
 * @return The final element of the progression
 */
@OptIn(ExperimentalUnsignedTypes::class)
@PublishedApi
@SinceKotlin("1.3")
internal fun getProgressionLastElement(start: ULong, end: ULong, step: Long) : ULong {
    return if (step > 0) {
        when {
             // An empty or one-element progression keeps end as the bound. Example: start=1,
             // end=10, step=4 gives 10 - (9 mod 4) = 9.
             start >= end -> end
            else -> end - differenceModulo(end,  start, step.toULong())
        }
    } else if (step < 0) {
        when {
             // (-step) overflows for Long.MIN_VALUE, yet toULong still yields the magnitude 2^63.
             // Example: start=10, end=1, step=-4 gives 1 + 1 = 2.
             start <= end -> end
            else -> end + differenceModulo( start, end, (-step).toULong())
        }
    } else throw IllegalArgumentException("Step is zero.")
}

/**
 * Calculates the last element of an unsigned `Int` progression.
 * @param start - first element of a progression
 * @param end - ending bound for the progression
 * @param step - increment, or difference of successive elements in the progression
 * @return The final element of the progression.
 */
@OptIn(ExperimentalUnsignedTypes::class)
@PublishedApi
@SinceKotlin("1.3")
internal fun getProgressionLastElement(start: UInt, end: UInt, step: Int) : UInt {
    return if (step > 0) {
        when {
             // Example: start=0, end=7, step=3 gives 7 - 1 = 6.
             start >= end -> end
            else -> end - differenceModulo(end,  start, step.toUInt())
        }
    } else if (step < 0) {
        when {
             start <= end -> end
            else -> end + differenceModulo( start, end, (-step).toUInt())
        }
    } else throw IllegalArgumentException("Step is zero.")
}
