/*
 * Runnable that, when run, resumes the wrapped continuation with Unit on the current thread
 * through resumeUndispatched, skipping the dispatcher's dispatch.
 */
package unnamed

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher

class DispatchedResumeTask(
    val dispatcher: CoroutineDispatcher,
    val continuation: CancellableContinuation<Unit>,
) : Runnable {

    override fun run() {
        with(continuation) { dispatcher.resumeUndispatched(Unit) }
    }
}
