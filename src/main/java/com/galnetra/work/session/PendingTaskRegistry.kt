package com.galnetra.work.session

/**
 * Tasks (questions) sent from the home that have not reached a chat yet, by question and scope
 * (the agent's task scope), so a failure before the chat opens can be pinned on the task.
 */
class PendingTaskRegistry private constructor() {
    data class PendingTask(val taskId: String, val question: String, val scope: String)

    private val tasks = LinkedHashMap<Pair<String, String>, PendingTask>()

    /** The pending task for this question in this scope, if any. */
    @Synchronized
    fun find(question: String, scope: String): PendingTask? = tasks[question to scope]

    companion object {
        val instance: PendingTaskRegistry by lazy { PendingTaskRegistry() }
    }
}
