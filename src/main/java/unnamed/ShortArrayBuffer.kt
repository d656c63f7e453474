/*
 * Fills a fixed-size ShortArray one value at a time, then hands it to the base builder's toArray
 * sized by totalSize().
 */
package unnamed

internal class ShortArrayBuffer(size: Int) : SpreadArgsBuilder<ShortArray>(size) {
    private val buffer: ShortArray = ShortArray(size)
    /**
     * Writes at position and then advances it. More than size calls throws
     * ArrayIndexOutOfBoundsException.
     */
    fun add(value: Short) {
        val p = position
        position = p + 1
        buffer[p] = value
    }

    override fun sizeOf(spreadArgument: ShortArray): Int = spreadArgument.size
    fun toShortArray(): ShortArray = toArray(buffer, ShortArray(totalSize()))
}
