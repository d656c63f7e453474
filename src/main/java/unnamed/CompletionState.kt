/*
 * Converts between a Result and the raw state object kept for a finished continuation. A success
 * is stored as its plain value and a failure is wrapped in CompletedExceptionally. Reading a state
 * back unwraps that wrapper into Result.failure.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellableContinuation

// Turns a stored completion state back into a Result.
@Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
internal fun <T> recoverStackTrace(state: Any?, uCont: Continuation<T>): Result<T> {
    if (state is CompletedExceptionally) {
        return Result.failure(state.cause)
    }
    return Result.success(state as T)
}

/**
 * When a handler is given, a success is wrapped in CompletedWithCancellation together with it. A
 * failure ignores the handler.
 */
internal inline fun <T> Result<T>.toState(
    onCancellation: ((cause: Throwable) -> Unit)? = null
): Any? {
    val exception = exceptionOrNull()
    if (exception == null) {
        if (onCancellation != null) {
            return CompletedWithCancellation(getOrNull(), onCancellation)
        } else {
            return getOrNull()
        }
    } else {
        return CompletedExceptionally(exception)
    }
}

internal inline fun <T> Result<T>.toStateCancellable(
    caller: CancellableContinuation<*>
): Any? {
    val exception = exceptionOrNull()
    if (exception == null) {
        return getOrNull()
    } else {
        return CompletedExceptionally(exception)
    }
}
