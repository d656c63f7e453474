/*
 * Stores ints in a fixed-capacity IntArray, and adding more values than size throws
 * ArrayIndexOutOfBoundsException.
 */
package unnamed

class IntList(size: Int) : SpreadArgsBuilder<IntArray>(size) {

    private val values2 = IntArray(size)

    fun add(value: Int) {
        values2[position++] = value
    }

    override fun sizeOf(array: IntArray): Int = array.size

    fun toArray(): IntArray = toArray(values2, IntArray(totalSize()))
}
