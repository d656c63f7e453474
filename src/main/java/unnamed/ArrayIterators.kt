/*
 * Exposes a static, Java-callable factory that wraps an array in ArrayIterator.
 */
package unnamed

object ArrayIterators {
    @JvmStatic
    fun <T : Any?> iteratorOf(array: Array<T>): Iterator<T> {
        return ArrayIterator(array)
    }
}
