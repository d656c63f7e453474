package com.galnetra.work.sdk.aichat.store

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.LinkedHashMap

/**
 * Tool permission requests the agent is waiting on, in memory, by requestId.
 */
object PermissionRequestStore {

    data class PermissionRequest(
        val requestId: String,
        val conversationId: String,
        val agentId: String? = null,
        val callId: String? = null,
        val toolName: String = "",
        val description: String? = null,
        val toolDescription: String? = null,
        val toolArgs: Map<String, Any>? = null,
        val userPermission: List<Map<String, Any>>? = null,
        val ts: Long = System.currentTimeMillis(),
        val messageId: String? = null,
        val uniqueId: String? = null,
        val timeoutMs: Long? = null,
    )

    val instance: PermissionRequestStore get() = this

    private val lock = Any()
    /** Insertion order is kept, so lists show requests in the order they arrived. */
    private val requests = LinkedHashMap<String, PermissionRequest>()
    /** Tool calls whose permission the user cancelled; their late progress frames are ignored. */
    private val cancelledCallIds = LinkedHashSet<String>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val requestsLiveData = MutableLiveData<List<PermissionRequest>>(emptyList())

    /** Adds a request, replacing one with the same requestId. */
    fun add(request: PermissionRequest) {
        synchronized(lock) { requests[request.requestId] = request }
        publishSnapshot()
    }

    fun remove(requestId: String) {
        val removed = synchronized(lock) { requests.remove(requestId) != null }
        if (removed) publishSnapshot()
    }

    fun removeByCallId(callId: String) {
        val removed = synchronized(lock) { requests.entries.removeAll { it.value.callId == callId } }
        if (removed) publishSnapshot()
    }

    fun removeByConversation(conversationId: String) {
        val removed = synchronized(lock) { requests.entries.removeAll { it.value.conversationId == conversationId } }
        if (removed) publishSnapshot()
    }

    fun getByConversation(conversationId: String): List<PermissionRequest> = synchronized(lock) {
        requests.values.filter { it.conversationId == conversationId }
    }

    fun getPermissionRequestsByConversationId(conversationId: String): List<PermissionRequest> =
        getByConversation(conversationId)

    /** The user dismissed the request: it is removed and its tool call marked cancelled. */
    fun cancelRequest(requestId: String, callId: String?) {
        synchronized(lock) {
            requests.remove(requestId)
            if (!callId.isNullOrBlank()) cancelledCallIds.add(callId)
        }
        publishSnapshot()
    }

    fun isCancelled(callId: String): Boolean = synchronized(lock) { callId in cancelledCallIds }

    fun getLiveRequests(): LiveData<List<PermissionRequest>> = requestsLiveData

    fun requestsLive(): LiveData<List<PermissionRequest>> = requestsLiveData

    /** Publishes the current list again, e.g. when a conversation page comes back. */
    fun refresh(conversationId: String? = null) = publishSnapshot()

    fun clear() {
        synchronized(lock) {
            requests.clear()
            cancelledCallIds.clear()
        }
        publishSnapshot()
    }

    private fun publishSnapshot() {
        val snapshot = synchronized(lock) { requests.values.toList() }
        // LiveData may only be set on the main thread; posts keep their order.
        mainHandler.post { requestsLiveData.value = snapshot }
    }
}
