package unnamed

internal class BooleanBuffer(capacity: Int) : ArrayBuffer<BooleanArray>(capacity) {
    val buffer: BooleanArray = BooleanArray(capacity)

    fun append(value: Boolean) {
        // Writes, then advances position; overflow throws from the array.
        buffer[position++] = value
    }

    override fun lengthOf(array: BooleanArray): Int = array.size

    /**
     * Gathers totalSize values into a new array.
     */
    fun copyArray(): BooleanArray = toArray(buffer, BooleanArray(totalSize))
}
