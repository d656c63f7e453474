package unnamed

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/** Jobs for long-lived scopes: [c] gives one whose children fail on their own, under [parent]. */
object da8 {
    fun c(parent: Job?): CompletableJob = SupervisorJob(parent)
}
