/*
 * Runnable base that carries a submission time and a task context; its mode is read from that
 * context.
 */
package unnamed

import kotlin.PublishedApi
import kotlin.jvm.JvmField

import kotlinx.coroutines.scheduling.TaskContext

@PublishedApi
internal abstract class CoroutineSchedulerTask(
    @JvmField var submissionTime: Long,
    @JvmField var taskContext: TaskContext
) : Runnable {

    /**
     * Defaults to time zero and the non-blocking context.
     */
    constructor() : this(0, NonBlockingContext)

    public inline val mode: Int get() = taskContext.taskMode
}
