package unnamed

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob

/** The parent job of a long-lived scope: a failed child does not cancel its siblings. */
object JobFactory {
    fun createJob(): CompletableJob = SupervisorJob()
}
