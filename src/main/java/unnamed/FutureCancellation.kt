/*
 * Extensions that register a handler wrapping a Future, one on a continuation's cancellation and
 * one on a job's completion; the job variant returns a DisposableHandle so the caller can
 * unregister it.
 */
package unnamed

import java.util.concurrent.Future
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job

internal fun <T> CancellableContinuation<T>.cancelFutureOnCancel(future: Future<*>) {
    invokeOnCancellation(CancelFutureOnCancel(future))
}

@InternalCoroutinesApi
internal fun Job.cancelFutureOnCompletion(future: Future<*>): DisposableHandle {
    return invokeOnCompletion(CancelFutureOnCompletion(future))
}
