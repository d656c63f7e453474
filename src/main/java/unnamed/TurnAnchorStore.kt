/*
 * Records timestamps for the stages of a chat turn, keyed by a shortened request id, and keeps at
 * most 200 turns. Each mark method creates the entry under the lock when missing and sets one
 * field; all but markFinalize keep the first value given. getAnchors reads the map without the
 * lock and returns the stored mutable object, whose fields are volatile.
 */
package unnamed

import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap

object TurnAnchorStore {

    /**
     * Past this count the earliest created entries are dropped; later marks on an entry do not
     * move it back.
     */
    private const val MAX_ENTRIES = 200

    private val anchorsByRequest = ConcurrentHashMap<String, TurnAnchors>()
    private val requestOrder = LinkedList<String>()
    private val lock = Any()

    data class TurnAnchors(
        @Volatile var wsSendAt: Long? = null,
        @Volatile var firstActivityAt: Long? = null,
        @Volatile var firstContentAt: Long? = null,
        @Volatile var finalizeAt: Long? = null,
    )

    /**
     * Keeps the first and last underscore-separated parts, so "a_b_c_d" becomes "a_d" and ids
     * differing only in middle parts share anchors; ids with fewer than three parts are used
     * unchanged.
     */
    fun toRequestKey(requestId: String): String {
        val parts = requestId.split('_')
        if (parts.size < 3) return requestId
        return parts[0] + "_" + parts[parts.size - 1]
    }

    fun markFinalize(requestId: String?, at: Long) {
        if (requestId.isNullOrBlank()) return
        val requestKey = toRequestKey(requestId)
        synchronized(lock) {
            val anchors = anchorsByRequest.getOrPut(requestKey) {
                TurnAnchors().also {
                    requestOrder.add(requestKey)
                    evictOverflow()
                }
            }
            // Overwritten on every call, so the latest finalize time wins.
            anchors.finalizeAt = at
        }
    }

    fun markFirstActivity(requestId: String?, at: Long) {
        if (requestId.isNullOrBlank()) return
        val requestKey = toRequestKey(requestId)
        synchronized(lock) {
            val anchors = anchorsByRequest.getOrPut(requestKey) {
                TurnAnchors().also {
                    requestOrder.add(requestKey)
                    evictOverflow()
                }
            }
            // Only the first activity time is kept; later calls leave it unchanged.
            if (anchors.firstActivityAt == null) anchors.firstActivityAt = at
        }
    }

    fun markFirstContent(requestId: String?, at: Long) {
        if (requestId.isNullOrBlank()) return
        val requestKey = toRequestKey(requestId)
        synchronized(lock) {
            val anchors = anchorsByRequest.getOrPut(requestKey) {
                TurnAnchors().also {
                    requestOrder.add(requestKey)
                    evictOverflow()
                }
            }
            if (anchors.firstContentAt == null) anchors.firstContentAt = at
        }
    }

    fun markWsSend(requestId: String?, at: Long) {
        if (requestId.isNullOrBlank()) return
        val requestKey = toRequestKey(requestId)
        synchronized(lock) {
            val anchors = anchorsByRequest.getOrPut(requestKey) {
                TurnAnchors().also {
                    requestOrder.add(requestKey)
                    evictOverflow()
                }
            }
            if (anchors.wsSendAt == null) anchors.wsSendAt = at
        }
    }

    fun getAnchors(requestId: String?): TurnAnchors? {
        // Unlike the mark methods, a blank id is still looked up.
        if (requestId == null) return null
        return anchorsByRequest[toRequestKey(requestId)]
    }

    fun clear() {
        synchronized(lock) {
            anchorsByRequest.clear()
            requestOrder.clear()
        }
    }

    private fun evictOverflow() {
        // Runs right after a new key is appended, so normally one key is polled per insert.
        while (requestOrder.size > MAX_ENTRIES) {
            // poll takes the head of the list, the earliest added key.
            val oldest = requestOrder.poll() ?: break
            anchorsByRequest.remove(oldest)
        }
    }
}
