package unnamed

import kotlinx.coroutines.scheduling.TaskContext

/**
 * Notifies this context that the task has finished executing.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun TaskContext.notifyAfterTask() = afterTask()

/**
 * The [TaskContext] held by the task.
 */
val ScheduledTask.taskContext: TaskContext
    get() = context
