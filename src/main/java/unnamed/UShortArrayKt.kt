package unnamed

/**
 * Returns an array containing the given [elements].
 */
@ExperimentalUnsignedTypes
@SinceKotlin(version = "1.3")
public inline fun ushortArrayOf(vararg elements: UShort): UShortArray = elements

/**
 * Creates an array of the given [size] whose elements are computed by [init].
 */
@ExperimentalUnsignedTypes
@SinceKotlin(version = "1.3")
public inline fun UShortArray(size: Int, init: (Int) -> UShort): UShortArray {
    // Each value is stored by its bit pattern, so values above 32767 become negative Shorts.
    return ShortArray(size) { index -> init(index).toShort() }.asUShortArray()
}
