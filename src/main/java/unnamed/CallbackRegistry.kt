package unnamed

/**
 * Callbacks waiting for one running check: only the first register starts the check (true);
 * snapshot hands over the waiting callbacks and leaves the registry free for the next check.
 */
class CallbackRegistry<T> {
    private val callbacks = mutableListOf<T>()

    @Synchronized
    fun register(callback: T): Boolean {
        if (callbacks.isNotEmpty()) return false
        callbacks.add(callback)
        return true
    }

    @Synchronized
    fun snapshot(): List<T> {
        val waiting = callbacks.toList()
        callbacks.clear()
        return waiting
    }
}
