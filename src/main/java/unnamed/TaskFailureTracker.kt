package unnamed

/** Failures of home tasks before their chat opens: one log line per task with code and stage. */
class TaskFailureTracker private constructor() {
    fun markFailed(taskId: String, code: String, stage: String) {
        HomeLogger.warn("task_fail", "taskId=$taskId errorCode=$code stage=$stage")
    }

    companion object {
        val instance: TaskFailureTracker by lazy { TaskFailureTracker() }
    }
}
