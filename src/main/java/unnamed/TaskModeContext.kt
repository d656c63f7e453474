/*
 * A coroutine task context with a fixed task mode and no after-task action.
 */
package unnamed

import kotlinx.coroutines.scheduling.TaskContext

internal class TaskModeContext(override val taskMode: Int) : TaskContext {
    override fun afterTask() {
    }
}
