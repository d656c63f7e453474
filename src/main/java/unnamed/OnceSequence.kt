package unnamed

import java.util.concurrent.atomic.AtomicReference

/**
 * A sequence that can be consumed only once.
 * A call to iterator() should happen only once. A second call is prohibited.
 */
class OnceSequence<T>(sequence: Sequence<T>) : Sequence<T> {
    /**
     * getAndSet(null) hands the sequence to exactly one caller, even under concurrent calls. Every
     * other call gets null and throws.
     */
    private val sequenceRef = AtomicReference(sequence)

    override fun iterator(): Iterator<T> =
        sequenceRef.getAndSet(null)?.iterator()
            ?: throw IllegalStateException("This sequence can be consumed only once.")
}
