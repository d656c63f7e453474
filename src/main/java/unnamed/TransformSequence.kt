/*
 * Sequence that maps each source element through transformer only when next is called. Each
 * iterator call starts a fresh source iterator. flatten passes the source and transformer to
 * FlatteningSequence.
 */
package unnamed

/**
 * A sequence that lazily applies [transformer] to every element of [sequence].
 */
class TransformSequence<T, R>(
    private val sequence: Sequence<T>,
    private val transformer: (T) -> R,
) : Sequence<R> {
    override fun iterator(): Iterator<R> = object : Iterator<R> {
        val iterator = sequence.iterator()

        override fun hasNext(): Boolean {
            return iterator.hasNext()
        }

        override fun next(): R {
            return transformer(iterator.next())
        }
    }

    fun <E> flatten(iterator: (R) -> Iterator<E>): Sequence<E> {
        return FlatteningSequence(sequence, transformer, iterator)
    }
}
