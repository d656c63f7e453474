package unnamed

/**
 * Listeners of updated values per key. Subscribing returns the call that removes the listener;
 * clearing a prefix drops every listener of the keys that start with it.
 */
class ImageCallbackRegistry<T> {

    private val listeners = HashMap<String, MutableList<(T) -> Unit>>()

    @Synchronized
    fun subscribe(key: String, listener: (T) -> Unit): () -> Unit {
        listeners.getOrPut(key) { mutableListOf() }.add(listener)
        return { remove(key, listener) }
    }

    fun publish(key: String, value: T) {
        // Called outside the lock, so a listener may subscribe or unsubscribe while notified.
        val current = synchronized(this) { listeners[key]?.toList() }.orEmpty()
        current.forEach { it(value) }
    }

    @Synchronized
    fun clear(prefix: String) {
        listeners.keys.removeAll { it.startsWith(prefix) }
    }

    @Synchronized
    private fun remove(key: String, listener: (T) -> Unit) {
        val list = listeners[key] ?: return
        list.remove(listener)
        if (list.isEmpty()) listeners.remove(key)
    }
}
