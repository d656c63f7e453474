package unnamed

import com.galnetra.work.sdk.aichat.model.ChatMessage

/** Counts the upserts of each recent message row (for the store's log lines). */
object MessageUpsertTracker {
    private const val MAX_TRACKED = 256
    private val counts = object : LinkedHashMap<String, Int>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Int>?): Boolean = size > MAX_TRACKED
    }

    fun track(message: ChatMessage) {
        synchronized(counts) { counts[message.id] = (counts[message.id] ?: 0) + 1 }
    }

    fun count(messageId: String): Int = synchronized(counts) { counts[messageId] ?: 0 }
}
