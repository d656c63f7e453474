/*
 * Keeps approval requests in memory, keyed by requestId in insertion order, and republishes the
 * whole list to a LiveData on the main thread after each change. Each mutation runs under one lock
 * and then posts a copied snapshot through the main-looper Handler, so observers get lists in the
 * same order the changes happened. Adding a request that has a conversationId first bumps that
 * conversation's activation in ConversationHistoryCache.
 */
package unnamed

import android.os.Handler
import android.os.Looper

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.galnetra.work.sdk.aichat.history.ConversationHistoryCache

import java.util.LinkedHashMap

/**
 * 内存中的审批请求缓存
 */
object ApprovalRequestStore {

    data class ApprovalRequest(
        val requestId: String,
        val callId: String,
        val conversationId: String?,
        val command: List<String>,
        val retryReason: String?,
        val proposedAmendment: List<String>?
    )

    private val lock = Any()
    /**
     * A LinkedHashMap keeps insertion order, and replacing an existing key keeps that key's
     * original position.
     */
    private val requests = LinkedHashMap<String, ApprovalRequest>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val requestsLiveData = MutableLiveData<List<ApprovalRequest>>(emptyList())

    /**
     * 向缓存中添加或替换一个审批请求
     */
    fun addRequest(request: ApprovalRequest) {
        val conversationId = request.conversationId
        if (conversationId != null) {
            ConversationHistoryCache.bumpActivation(conversationId)
        }
        synchronized(lock) {
            // A repeated requestId overwrites the earlier request in place instead of adding a
            // second entry.
            requests[request.requestId] = request
        }
        publishSnapshot()
    }

    /**
     * 根据 requestId 移除缓存
     */
    fun removeRequest(requestId: String) {
        synchronized(lock) {
            requests.remove(requestId)
        }
        publishSnapshot()
    }

    /**
     * 清理指定会话的审批请求缓存
     */
    fun removeRequestsForConversation(conversationId: String) {
        synchronized(lock) {
            requests.entries.removeAll { entry ->
                val requestConversationId = entry.value.conversationId
                requestConversationId == conversationId
            }
        }
        publishSnapshot()
    }

    /**
     * 清空缓存
     */
    fun clearRequests() {
        synchronized(lock) {
            requests.clear()
            // Clearing posts an empty list directly rather than building a snapshot, with the same
            // effect on observers.
            mainHandler.post { updateLiveData(emptyList()) }
        }
    }

    /**
     * 清空所有审批请求缓存
     */
    fun clearAll() {
        clearRequests()
    }

    /**
     * 获取指定会话的所有审批请求
     */
    fun getRequestsForConversation(conversationId: String): List<ApprovalRequest> {
        synchronized(lock) {
            // Returns a new list, so callers can keep it after the lock is released.
            return requests.values.filter { it.conversationId == conversationId }
        }
    }

    /**
     * 暴露当前审批请求列表，供 UI 层订阅
     */
    fun getRequestsLiveData(): LiveData<List<ApprovalRequest>> = requestsLiveData

    /**
     * Copies the values under the lock so later mutations cannot change a list already posted, and
     * posts while still holding the lock so posts are queued in mutation order.
     */
    private fun publishSnapshot() {
        synchronized(lock) {
            val snapshot: List<ApprovalRequest> = requests.values.toList()
            mainHandler.post { updateLiveData(snapshot) }
        }
    }

    /**
     * Runs only from posted runnables, so the LiveData value is always set on the main thread.
     */
    private fun updateLiveData(list: List<ApprovalRequest>) {
        requestsLiveData.value = list
    }
}
