package unnamed

import java.util.Random

/**
 * A thread safe version of [Random] that holds a thread local [Random] instance.
 */
internal class ThreadSafeRandom : ImplBackedRandom() {

    private val randomHolder = RandomThreadLocal()

    /**
     * Each thread reads its own Random, so no instance is shared between threads.
     */
    override val impl: Random get() = randomHolder.get()
}
