/*
 * Assembles one flat array from a fixed number of slots, where some slots hold arrays to be spread
 * in place. Callers add a spread array at the current position and can move position to leave
 * slots empty, each empty slot being one plain element. totalSize gives the length to allocate,
 * and toArray fills it. Example: size 3 with slot 1 holding a spread of length 2 gives totalSize
 * 4; toArray then copies values[0], the two spread items, and values[2].
 */
package unnamed

abstract class SpreadArgsBuilder<T : Any>(@JvmField val size: Int) {
    var position = 0

    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS", "UNCHECKED_CAST")
    private val values: Array<T> = arrayOfNulls<Any>(size) as Array<T>

    /**
     * Returns the length of one spread array, which is used both to size the result and to copy
     * the array.
     */
    protected abstract fun sizeOf(spreadArgument: T): Int

    fun add(spreadArgument: T) {
        values[position++] = spreadArgument
    }

    fun totalSize(): Int {
        var totalSize = 0
        for (i in 0 until size) {
            val spreadArgument = values[i]
            // An empty slot stands for exactly one plain element.
            val componentSize = if (spreadArgument == null)
                1
            else
                sizeOf(spreadArgument)
            totalSize += componentSize
        }
        return totalSize
    }

    fun toArray(values: T, result: T): T {
        var resultIndex = 0 // next write position in result
        var sourceIndex = 0 // start of the pending run of plain elements in values
        for (i in 0 until size) {
            val spreadArgument = this.values[i]
            if (spreadArgument == null) continue
            // Before each spread, this copies the run of plain elements from values that lies
            // between the previous spread and this slot, using the same indexes.
            if (sourceIndex < i) {
                val sliceSize = i - sourceIndex
                System.arraycopy(values, sourceIndex, result, resultIndex, sliceSize)
                resultIndex += sliceSize
            }
            val componentSize = sizeOf(spreadArgument)
            System.arraycopy(spreadArgument, 0, result, resultIndex, componentSize)
            resultIndex += componentSize
            sourceIndex = i + 1
        }
        // Copies the plain elements that follow the last spread.
        if (sourceIndex < size) {
            System.arraycopy(values, sourceIndex, result, resultIndex, size - sourceIndex)
        }
        return result
    }

    companion object {
        fun noop() {
        }
    }
}
