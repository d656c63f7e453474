/*
 * Feeds a value-and-throwable callback into a coroutine continuation, resuming with success when
 * the throwable is null and with failure otherwise; a null cont makes completion a no-op.
 */
package unnamed

import java.util.concurrent.CompletionException
import java.util.function.BiFunction
import kotlin.coroutines.Continuation
import kotlin.jvm.JvmField

class ContinuationResumer<T>(
    @JvmField
    @Volatile
    var cont: Continuation<T>?
) : BiFunction<T, Throwable?, Any> {

    fun complete(result: T, exception: Throwable?) {
        val cont = this.cont ?: return
        if (exception == null) {
            cont.resumeWith(Result.success(result))
            return
        }

        // A CompletionException wrapper is unwrapped so the caller sees its cause.
        val failure = if (exception is CompletionException && exception.cause != null) {
            exception.cause!!
        } else {
            exception
        }
        cont.resumeWith(Result.failure(failure))
    }

    override fun apply(value: T, error: Throwable?): Any {
        complete(value, error)
        return Unit
    }
}
