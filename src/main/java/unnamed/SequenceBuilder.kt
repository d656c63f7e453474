/*
 * Builds lazy sequences and iterators from a suspending block. iterator() turns the block into an
 * unintercepted coroutine, using one SuspendingIterator as both receiver and completion, and
 * stores it as that iterator's nextStep.
 */
package unnamed

import kotlin.BuilderInference
import kotlin.SinceKotlin
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted

class SequenceBuilder {
    companion object {
        // Iterator states.
        private const val STATE_NOT_READY = 0

        private const val STATE_READY = 1

        private const val STATE_MANY_NOT_READY = 2

        private const val STATE_MANY_READY = 3

        private const val STATE_DONE = 4

        private const val STATE_FAILED = 5

        @SinceKotlin("1.3")
        @JvmStatic
        fun <T> sequence(@BuilderInference block: suspend SuspendingCollector<T>.() -> Unit): Sequence<T> = object : Sequence<T> {
            // Each iteration creates a new coroutine, so the block reruns from the start for every
            // iterator.
            override fun iterator(): Iterator<T> = iterator<T>(block)
        }

        @SinceKotlin("1.3")
        @JvmStatic
        @Suppress("DEPRECATION_ERROR")
        fun <T> iterator(@BuilderInference block: suspend SuspendingCollector<T>.() -> Unit): Iterator<T> {
            val iterator = SuspendingIterator<T>()
            // Creating the coroutine does not run the block; nothing executes until the iterator
            // resumes nextStep.
            val coroutine = block.createCoroutineUnintercepted(iterator, iterator)
            iterator.nextStep = coroutine
            return iterator
        }
    }
}
