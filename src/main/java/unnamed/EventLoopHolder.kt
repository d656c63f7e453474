/*
 * current creates a loop for the calling thread on first use and stores it. The same instance is
 * then returned until reset or setCurrent replaces it.
 */
package unnamed

/**
 * Holds the thread-local [EventLoop] of the current thread.
 */
internal object EventLoopHolder {
    private val eventLoop = commonThreadLocal<EventLoop?>(Symbol("ThreadLocalEventLoop"))

    fun currentOrNull(): EventLoop? = eventLoop.get()

    fun current(): EventLoop = eventLoop.get() ?: createEventLoop().also { eventLoop.set(it) }

    fun reset() = eventLoop.set(null)

    fun setCurrent(eventLoop: EventLoop) = this.eventLoop.set(eventLoop)
}
