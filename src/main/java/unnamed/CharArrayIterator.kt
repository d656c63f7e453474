/*
 * Yields the chars of an array in index order, one per nextChar call.
 */
package unnamed

import java.util.NoSuchElementException

/** An iterator over the elements of a char array. */
class CharArrayIterator(private val array: CharArray) : CharIterator() {
    private var index = 0
    public override fun hasNext() = index < array.size
    public override fun nextChar(): Char {
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            // The failed read has already incremented index, so this restores it to the array size
            // and hasNext stays false.
            index--
            throw NoSuchElementException(e.message)
        }
    }
}
