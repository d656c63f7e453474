/*
 * Lets an Iterator be used directly in for loops, forEach and withIndex.
 */
package unnamed

inline fun <T> Iterator<T>.forEach(operation: (T) -> Unit) {
    while (hasNext()) {
        val item = next()
        operation(item)
    }
}

fun <T> Iterator<T>.iterator(): Iterator<T> = this

fun <T> Iterator<T>.withIndex(): Iterator<IndexedValue<T>> = IndexingIterator(this)
