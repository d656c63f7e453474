/*
 * Keeps each conversation's task list in memory, keyed by conversationId. Lists are built from
 * JSON by parseTask and parseTasks, and are changed only by setTasks, upsertTask and clear. Each
 * change is written under lock, then publish posts a fresh copy to that conversation's LiveData. A
 * conversation has a LiveData only once observeAgents has been called for it.
 */
package com.galnetra.work.sdk.aichat.store

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

/**
 * The agent's task list of each conversation, as reported by its task tools and task sync frames.
 */
object AgentStateStore {

    data class AgentState(
        val id: String,
        val subject: String,
        val status: String,
        val description: String? = null,
        val activeForm: String? = null,
    )

    private val lock = Any()
    private val tasks = HashMap<String, List<AgentState>>()
    private val liveData = HashMap<String, MutableLiveData<List<AgentState>>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Each field falls back in order. A missing id takes "taskId", else it becomes empty. A
     * missing subject tries "title", then "content", else it becomes empty. A missing status
     * counts as "pending".
     */
    fun parseTask(json: JSONObject): AgentState = AgentState(
        id = json.getString("id") ?: json.getString("taskId").orEmpty(),
        subject = json.getString("subject") ?: json.getString("title") ?: json.getString("content").orEmpty(),
        status = json.getString("status") ?: "pending",
        description = json.getString("description"),
        activeForm = json.getString("activeForm"),
    )

    /** Entries that are not objects are skipped; a null array gives an empty list. */
    fun parseTasks(array: JSONArray?): List<AgentState> {
        if (array == null) return emptyList()
        return (0 until array.size).mapNotNull { index -> array.getJSONObject(index)?.let(::parseTask) }
    }

    /** Replaces the whole task list of [conversationId]. */
    fun setTasks(conversationId: String, list: List<AgentState>) {
        synchronized(lock) { tasks[conversationId] = list }
        publish(conversationId)
    }

    /** Replaces the task with the same id, or appends it. */
    fun upsertTask(conversationId: String, task: AgentState) {
        synchronized(lock) {
            val current = tasks[conversationId].orEmpty()
            val index = current.indexOfFirst { it.id == task.id }
            tasks[conversationId] = if (index >= 0) {
                // The old list is copied, not edited in place, because it may already have been
                // posted to observers as a snapshot.
                current.toMutableList().also { it[index] = task }
            } else {
                current + task
            }
        }
        publish(conversationId)
    }

    fun getAgents(conversationId: String): List<AgentState> = synchronized(lock) { tasks[conversationId].orEmpty() }

    fun observeAgents(conversationId: String): LiveData<List<AgentState>> = synchronized(lock) {
        // A LiveData created here starts from the current list, so a late observer sees the tasks
        // stored before it subscribed. Later calls return the same instance.
        liveData.getOrPut(conversationId) { MutableLiveData(tasks[conversationId].orEmpty()) }
    }

    fun clear() {
        // The LiveData entries are kept, so each observed conversation is sent an empty list
        // rather than losing its observers.
        val ids = synchronized(lock) {
            tasks.clear()
            liveData.keys.toList()
        }
        ids.forEach(::publish)
    }

    private fun publish(conversationId: String) {
        val target = synchronized(lock) { liveData[conversationId] } ?: return
        val snapshot = getAgents(conversationId)
        // LiveData values may only be set on the main thread. Posts run in order, so the last
        // change is the one shown.
        mainHandler.post { target.value = snapshot }
    }
}
