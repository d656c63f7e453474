package unnamed

/** Events waiting to be delivered once their conversation is observed. */
class PendingEventQueue<T> {
    private val items = ArrayList<T>()

    /** Drops every queued event matching [predicate]. */
    fun removeWhere(predicate: (T) -> Boolean) {
        synchronized(items) { items.removeAll(predicate) }
    }
}
