package unnamed

/**
 * Allows for iterating over items on [Iterator] obtained from [iteratorFactory]
 * yielding [IndexedItem] items.
 */
internal class IndexedIterable<out T>(private val iteratorFactory: () -> Iterator<T>) : Iterable<IndexedValue<T>> {

    /**
     * Each call invokes the factory again, so this iterable can be iterated more than once.
     */
    override fun iterator(): Iterator<IndexedValue<T>> = IndexingIterator(iteratorFactory())
}
