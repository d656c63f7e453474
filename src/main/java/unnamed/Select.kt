/*
 * Resumes cancellable continuations and runs select expressions through kotlinx.coroutines members
 * that are not public; the file-level suppression is what lets these calls compile. resumeSafely
 * and resumeSafelyWithException forward to helpers that resume without dispatching when the
 * continuation's context has a dispatcher. select and selectUnbiased register clauses on the raw
 * continuation and return either an immediate result or the suspension marker.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.selects.SelectBuilder
import kotlinx.coroutines.selects.SelectBuilderImpl
import kotlinx.coroutines.selects.UnbiasedSelectBuilderImpl

fun CancellableContinuation<Any?>.resumeSafely(value: Any?) {
    this.resumeUndispatchedOrDirect(value)
}

fun CancellableContinuation<*>.resumeSafelyWithException(exception: Throwable) {
    this.resumeWithExceptionOrDirect(exception)
}

// Resumes in place when the context has a dispatcher, otherwise through resumeWith.
@OptIn(ExperimentalStdlibApi::class)
fun <T> CancellableContinuation<T>.resumeUndispatchedOrDirect(result: T) {
    val dispatcher = context[CoroutineDispatcher.Key]
    if (dispatcher != null) {
        dispatcher.resumeUndispatched(result)
    } else {
        this.resumeWith(Result.success(result))
    }
}

@OptIn(ExperimentalStdlibApi::class)
fun CancellableContinuation<*>.resumeWithExceptionOrDirect(exception: Throwable) {
    // Failure follows the same choice as success, so a context without a dispatcher still gets the
    // exception through Result.failure.
    val dispatcher = context[CoroutineDispatcher.Key]
    if (dispatcher != null) {
        dispatcher.resumeUndispatchedWithException(exception)
    } else {
        this.resumeWith(Result.failure(exception))
    }
}

@PublishedApi
internal suspend inline fun <R> select(crossinline builder: SelectBuilder<R>.() -> Unit): R =
    suspendCoroutineUninterceptedOrReturn { continuation ->
        val impl = SelectBuilderImpl(continuation)
        // An exception thrown while registering clauses goes to handleBuilderException instead of
        // propagating straight out of the suspend block.
        try {
            builder(impl)
        } catch (e: Throwable) {
            impl.handleBuilderException(e)
        }
        impl.getResult()
    }

@PublishedApi
internal suspend inline fun <R> selectUnbiased(crossinline builder: SelectBuilder<R>.() -> Unit): R =
    suspendCoroutineUninterceptedOrReturn { continuation ->
        val impl = UnbiasedSelectBuilderImpl(continuation)
        try {
            builder(impl)
        } catch (e: Throwable) {
            impl.handleBuilderException(e)
        }
        impl.initSelectResult()
    }
