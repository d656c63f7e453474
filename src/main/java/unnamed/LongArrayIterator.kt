/*
 * Iterates a LongArray in order. Reading past the end restores the position and throws
 * NoSuchElementException carrying the index error's message.
 */
package unnamed

class LongArrayIterator(
    private val values: LongArray,
) : LongIterator() {
    private var position = 0

    override fun hasNext(): Boolean {
        return position < values.size
    }

    override fun nextLong(): Long {
        try {
            return values[position++]
        } catch (exception: ArrayIndexOutOfBoundsException) {
            position--
            val message = exception.message
            throw NoSuchElementException(message)
        }
    }
}
