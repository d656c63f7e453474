/*
 * Builds UnsignedByteArray values over a plain ByteArray, either from per-index init results
 * converted to Byte or from given bytes.
 */
package unnamed

@ExperimentalUnsignedTypes
@SinceKotlin("1.3")
public inline fun unsignedByteArray(size: Int, init: (Int) -> UnsignedByte): UnsignedByteArray {
    return UnsignedByteArray(ByteArray(size) { index -> init(index).toByte() })
}

@ExperimentalUnsignedTypes
@SinceKotlin("1.3")
public fun unsignedByteArrayOf(vararg elements: Byte): UnsignedByteArray {
    return UnsignedByteArray(elements)
}
