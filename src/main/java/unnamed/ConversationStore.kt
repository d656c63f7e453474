package unnamed

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The requests and conversations one remote link follows (a store per RemoteControlManager), and
 * the conversations the user pinned or selected in the sidebar (shared, in the companion).
 */
class ConversationStore {
    private val activeRequests = ConcurrentHashMap.newKeySet<String>()
    private val finishedRequests = ConcurrentHashMap.newKeySet<String>()
    private val requestsByConversation = ConcurrentHashMap<String, MutableSet<String>>()

    /** Whether [requestId] is followed (finished ones only with [includeFinished]); a [key] links it to that conversation. */
    fun isTracked(key: String?, requestId: String, includeFinished: Boolean): Boolean {
        val tracked = requestId in activeRequests || (includeFinished && requestId in finishedRequests)
        if (tracked && key != null) {
            requestsByConversation.getOrPut(key) { ConcurrentHashMap.newKeySet() }.add(requestId)
        }
        return tracked
    }

    /** Whether a request of [conversationId] is still running. */
    fun isTracked(conversationId: String): Boolean =
        requestsByConversation[conversationId]?.any { it in activeRequests } == true

    fun markActive(requestId: String) {
        finishedRequests.remove(requestId)
        activeRequests.add(requestId)
    }

    fun markInactive(requestId: String) {
        activeRequests.remove(requestId)
        finishedRequests.add(requestId)
    }

    /** Forgets the requests of [conversationId] but keeps the conversation known. */
    fun clear(conversationId: String) {
        requestsByConversation[conversationId]?.let { ids ->
            ids.forEach { activeRequests.remove(it); finishedRequests.remove(it) }
            ids.clear()
        }
    }

    fun remove(conversationId: String) {
        clear(conversationId)
        requestsByConversation.remove(conversationId)
    }

    companion object {
        private val pinned = MutableStateFlow<List<String>>(emptyList())
        private val selected = MutableStateFlow<Set<String>>(emptySet())

        fun isPinned(conversationId: String): Boolean = conversationId in pinned.value

        /** Pins or unpins; the latest pin comes first. */
        fun togglePin(conversationId: String) {
            val current = pinned.value
            pinned.value = if (conversationId in current) current - conversationId else listOf(conversationId) + current
        }

        fun getPinnedConversationIds(): List<String> = pinned.value

        fun selectedIds(): StateFlow<Set<String>> = selected.asStateFlow()

        fun clearSelected(conversationId: String) {
            selected.value = selected.value - conversationId
        }
    }
}
