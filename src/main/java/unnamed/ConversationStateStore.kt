/*
 * A process-wide store, keyed by conversation id, for titles, link types and a set of
 * permission-pending ids, all guarded by one lock. Titles live in MutableLiveData that is created
 * the first time either getTitleLiveData or setTitle asks for it. An observer that subscribes
 * before a title arrives therefore receives it later.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

object ConversationStateStore {

    private val lock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val titles = LinkedHashMap<String, MutableLiveData<String?>>()
    private val linkTypes = LinkedHashMap<String, RcLinkType>()
    private val permissionPending = HashSet<String>()

    /** Marks a conversation whose permission request arrived while the chat was in the background. */
    fun setPermissionPending(conversationId: String, pending: Boolean) {
        if (conversationId.isBlank()) return
        synchronized(lock) {
            if (pending) permissionPending.add(conversationId) else permissionPending.remove(conversationId)
        }
    }

    fun setLinkType(conversationId: String, linkType: RcLinkType) {
        if (conversationId.isBlank()) {
            return
        }
        synchronized(lock) {
            linkTypes[conversationId] = linkType
        }
    }

    /**
     * This also drops the title entry. An observer still holding the old LiveData gets no further
     * titles, because the next setTitle creates a new instance.
     */
    fun removeLinkType(conversationId: String): RcLinkType? {
        synchronized(lock) {
            titles.remove(conversationId)
            return linkTypes.remove(conversationId)
        }
    }

    fun getLinkType(conversationId: String): RcLinkType? {
        synchronized(lock) {
            return linkTypes[conversationId]
        }
    }

    fun getTitle(conversationId: String): String? {
        synchronized(lock) {
            // Returns null both when no entry exists and when an entry exists but no posted value
            // has been applied yet.
            return titles[conversationId]?.value
        }
    }

    fun getTitleLiveData(conversationId: String): LiveData<String?> {
        synchronized(lock) {
            return titles.getOrPut(conversationId) { MutableLiveData<String?>(null) }
        }
    }

    fun setTitle(conversationId: String, title: String) {
        val liveData = synchronized(lock) {
            titles.getOrPut(conversationId) { MutableLiveData<String?>(null) }
        }
        // The value is posted to the main thread rather than set directly. A getTitle call made
        // right after setTitle on another thread may still return the previous value.
        mainHandler.post { liveData.value = title }
    }

    fun clear() {
        synchronized(lock) {
            titles.clear()
            linkTypes.clear()
            permissionPending.clear()
        }
    }
}
