/*
 * Walks a byte array in order; reading past the end steps the index back and throws
 * NoSuchElementException instead of the array error.
 */
package unnamed

import java.util.NoSuchElementException

private class ByteArrayIterator(
    private val array: ByteArray,
) : ByteIterator() {
    private var index = 0

    override fun hasNext(): Boolean = index < array.size

    override fun nextByte(): Byte {
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            index--
            throw NoSuchElementException(e.message)
        }
    }
}
