package unnamed

import com.galnetra.work.sdk.aichat.store.SessionStatusStore

/**
 * Decides whether a conversation counts as streaming, from the message store's streaming flag and
 * the session status. A streaming conversation that gets its real id keeps counting as streaming
 * under the new id until the stores report on it.
 */
class StreamingStateResolver {
    private val carried = HashMap<String, String>()

    /** Null when neither source knows the conversation, so the caller keeps its current value. */
    fun resolve(cid: String, streaming: Boolean, status: SessionStatusStore.SessionStatus?): Boolean? {
        if (streaming && (status == null || status.isStreaming || status.optimistic)) {
            carried.remove(cid)
            return true
        }
        if (status != null && (status.isStreaming || status.optimistic)) return true
        if (status != null) carried.remove(cid)
        if (carried.containsKey(cid)) return true
        if (status != null) return false
        return null
    }

    fun onCidChanged(oldCid: String, newCid: String, activeRequestId: String?, streaming: Boolean) {
        val request = carried.remove(oldCid)
        if (streaming && newCid.isNotBlank()) {
            carried[newCid] = activeRequestId ?: request.orEmpty()
        }
    }
}
