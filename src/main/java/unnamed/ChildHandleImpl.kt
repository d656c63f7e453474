/*
 * Connects a child job to the job provided by the base class, so that job's cancellation reaches
 * the child and child failures are passed up to it.
 */
package unnamed

import kotlin.jvm.JvmField

import kotlinx.coroutines.ChildHandle
import kotlinx.coroutines.ChildJob
import kotlinx.coroutines.Job

internal class ChildHandleImpl(
    @JvmField val childJob: ChildJob
) : AbstractSpreadBase(), ChildHandle {
    override val parent: Job get() = job

    override fun onCancel(cause: Throwable?) {
        childJob.parentCancelled(job)
    }

    override fun childCancelled(cause: Throwable): Boolean {
        return job.childCancelled(cause)
    }
}
