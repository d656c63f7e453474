package unnamed

import java.util.NoSuchElementException

/**
 * An [IntIterator] that iterates over an IntArray.
 * @property values the IntArray to iterate over
 */
internal class IntArrayIterator(private val values: IntArray) : IntIterator() {
    private var index = 0

    override fun hasNext(): Boolean = index < values.size

    override fun nextInt(): Int {
        try {
            return values[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            // Undo the increment so a failed call leaves index at size and hasNext stays false.
            index--
            throw NoSuchElementException(e.message)
        }
    }
}
