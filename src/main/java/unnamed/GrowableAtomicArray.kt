/*
 * Array of atomically accessed slots that grows on demand. Reads past the current length return
 * null. Writes past it copy every slot into a larger AtomicReferenceArray, which then replaces the
 * volatile reference.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReferenceArray

class GrowableAtomicArray<T>(initialLength: Int) {
    @Volatile
    private var array: AtomicReferenceArray<T?> = AtomicReferenceArray(initialLength)

    fun size() = array.length()

    operator fun get(index: Int): T? {
        // Reads the volatile field once, so the bounds check and the access use the same array
        // even if set swaps it in between.
        val array = this.array
        return if (index < array.length()) {
            array[index]
        } else {
            null
        }
    }

    operator fun set(index: Int, value: T?) {
        val array = this.array
        val oldLength = array.length()
        if (index < oldLength) {
            array[index] = value
            return
        }
        // Grow to fit the index, at least doubling the current length.
        val newArray = AtomicReferenceArray<T?>((index + 1).coerceAtLeast(oldLength * 2))
        for (i in 0 until oldLength) {
            newArray[i] = array[i]
        }
        newArray[index] = value
        this.array = newArray
    }

}
