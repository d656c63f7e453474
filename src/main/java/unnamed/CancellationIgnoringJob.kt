/*
 * Completable job that answers false to every child cancellation it is told about.
 */
package unnamed

import kotlinx.coroutines.Job

internal class CancellationIgnoringJob(parent: Job?) : CompletableJobImpl(parent) {

    override fun childCancelled(cause: Throwable): Boolean = false
}
