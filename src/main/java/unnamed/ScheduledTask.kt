/*
 * A named task that can join only one okhttp TaskQueue; subclasses supply its next run time.
 */
package unnamed

import okhttp3.internal.concurrent.TaskQueue

abstract class ScheduledTask(val name: String, val cancelable: Boolean = true) {
    var queue: TaskQueue? = null
    var nextRunTime: Long = -1L

    fun attachToQueue(q: TaskQueue) {
        // Attaching to the same queue again does nothing; attaching to a different one throws
        // IllegalStateException.
        if (queue === q) return
        check(queue == null) { "task is in multiple queues" }
        queue = q
    }

    abstract fun computeRunTime(): Long

    override fun toString(): String = name
}
