/*
 * Fills a fixed-capacity boolean array one value at a time, then copies it into an array sized by
 * totalSize().
 */
package unnamed

internal class BooleanBuffer(capacity: Int) : SpreadArgsBuilder<BooleanArray>(capacity) {
    val buffer: BooleanArray = BooleanArray(capacity)

    fun append(value: Boolean) {
        buffer[position++] = value
    }

    override fun sizeOf(array: BooleanArray): Int = array.size

    fun copyArray(): BooleanArray = toArray(buffer, BooleanArray(totalSize()))
}
