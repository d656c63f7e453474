package unnamed

import kotlin.coroutines.RestrictsSuspension

/**
 * Scope that hands values one by one to a suspending consumer.
 */
@SinceKotlin("1.3")
@RestrictsSuspension
abstract class SuspendingCollector<in T> {

    /**
     * Yields a single value.
     */
    abstract suspend fun yield(value: T)

    /**
     * Yields all values of [elements]; an empty collection yields nothing.
     */
    suspend fun yieldAll(elements: Iterable<T>) {
        // Returning early for an empty collection skips creating its iterator.
        if (elements is Collection && elements.isEmpty()) return
        return yieldAll(elements.iterator())
    }

    /**
     * Yields all values of [iterator].
     */
    abstract suspend fun yieldAll(iterator: Iterator<T>)

    /**
     * Yields all values of [sequence].
     */
    suspend fun yieldAll(sequence: Sequence<T>) = yieldAll(sequence.iterator())
}
