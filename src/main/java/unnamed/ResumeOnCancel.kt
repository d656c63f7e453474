package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Completion handler that resumes [continuation] with [Unit] when it is invoked.
 */
class ResumeOnCancel(
    private val continuation: Continuation<Unit>
) : JobDisposableNode() {

    override operator fun invoke(throwable: Throwable?) = onCancel(throwable)

    /**
     * The throwable is ignored, so the continuation always resumes with Unit and never with an
     * exception.
     */
    override fun onCancel(throwable: Throwable?) {
        continuation.resume(Unit)
    }
}
