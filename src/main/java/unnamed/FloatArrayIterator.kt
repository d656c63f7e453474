/*
 * Iterates a FloatArray from first to last element, throwing NoSuchElementException once it runs
 * past the end.
 */
package unnamed

import java.util.NoSuchElementException

class FloatArrayIterator(private val array: FloatArray) : FloatIterator() {
    private var index = 0

    override fun nextFloat(): Float {
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            // Undo the increment so index stays at array.size and hasNext keeps returning false.
            index--
            throw NoSuchElementException(e.message)
        }
    }

    override fun hasNext() = index < array.size
}
