package com.galnetra.work.sdk.aichat.ws.seq

/**
 * The reorder windows of all requests on one link, by requestId.
 */
class SeqWindowRegistry(
    private val staleAfterMs: Long = STALE_AFTER_MS,
    private val nowProvider: () -> Long = System::currentTimeMillis,
) {
    private val windows = LinkedHashMap<String, RequestSeqWindow>()

    fun get(requestId: String): RequestSeqWindow? = synchronized(windows) { windows[requestId] }

    fun find(requestId: String): RequestSeqWindow? = get(requestId)

    fun windowFor(requestId: String): RequestSeqWindow? = get(requestId)

    fun getOrCreate(requestId: String): RequestSeqWindow = synchronized(windows) {
        windows.getOrPut(requestId) { RequestSeqWindow(requestId, nowProvider) }
    }

    fun clear() = synchronized(windows) { windows.clear() }

    /**
     * Removes the windows that are complete or have not moved for [staleAfterMs], and returns
     * their requestIds.
     */
    fun closeStale(): List<String> = synchronized(windows) {
        val now = nowProvider()
        val evicted = windows.values
            .filter { it.isComplete || now - it.lastTouchedMs > staleAfterMs }
            .map { it.requestId }
        evicted.forEach { windows.remove(it) }
        evicted
    }

    companion object {
        const val STALE_AFTER_MS = 10 * 60 * 1000L
    }
}
