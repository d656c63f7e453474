package unnamed

class IndexedSequence<out T>(private val source: Sequence<T>) : Sequence<IndexedItem<T>> {
    override fun iterator(): Iterator<IndexedItem<T>> = object : Iterator<IndexedItem<T>> {
        val iterator = source.iterator()
        var index = 0
        override fun hasNext(): Boolean = iterator.hasNext()

        // Each iterator() starts again at 0. checkIndexOverflow throws once the index passes
        // Int.MAX_VALUE.
        override fun next(): IndexedItem<T> = IndexedItem(checkIndexOverflow(index++), iterator.next())
    }
}
