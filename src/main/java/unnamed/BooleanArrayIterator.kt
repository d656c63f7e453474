/*
 * Iterates a BooleanArray in order, raising NoSuchElementException once the array is exhausted.
 */
package unnamed

internal class BooleanArrayIterator(val array: BooleanArray) : BooleanIterator() {
    var index: Int = 0

    override fun hasNext(): Boolean = index < array.size

    override fun nextBoolean(): Boolean {
        try {
            return array[index++]
        } catch (error: ArrayIndexOutOfBoundsException) {
            // Undoes the increment so a failed call leaves index at array.size and hasNext stays
            // false.
            index--
            throw java.util.NoSuchElementException(error.message)
        }
    }
}
