/*
 * When called, reads the job's final state and resumes the stored continuation: with the cause for
 * CompletedExceptionally, otherwise with the unboxed state cast to T without a check.
 */
package unnamed

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class ResumeAwaitOnCompletion<T>(
    private val continuation: kotlinx.coroutines.c<T>
) : JobDisposableNode() {
    @Suppress("UNCHECKED_CAST")
    override fun onCancel(cause: Throwable?) {
        when (val state = job.getState()) {
            is CompletedExceptionally -> continuation.resumeWithException(state.cause)
            else -> continuation.resume(state.unbox() as T)
        }
    }
}
