/*
 * Iterates a ShortArray by index; a read past the end restores the position and throws
 * NoSuchElementException, as the Iterator contract requires.
 */
package unnamed

import java.util.NoSuchElementException

class ShortArrayIterator(val array: ShortArray) : ShortIterator() {
    var position = 0

    override fun hasNext() = position < array.size

    override fun nextShort() =
        try {
            array[position++]
        } catch (exception: ArrayIndexOutOfBoundsException) {
            position--
            throw NoSuchElementException(exception.message)
        }
}
