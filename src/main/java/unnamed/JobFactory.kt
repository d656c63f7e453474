package unnamed

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob

/** The parent job of a long-lived scope: a failed child does not cancel its siblings. */
object JobFactory {
    fun create(): CompletableJob = SupervisorJob()

    fun createJob(): CompletableJob = SupervisorJob()

    fun newJob(): CompletableJob = SupervisorJob()
}
