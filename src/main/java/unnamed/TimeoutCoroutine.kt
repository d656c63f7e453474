/*
 * A coroutine whose run method, when invoked as a Runnable, cancels it with a
 * TimeoutCancellationException carrying the timeout. Its name string appends timeMillis.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay

@PublishedApi
internal class TimeoutCoroutine<U, T : U>(
    @JvmField public val time: Long,
    uCont: Continuation<U>
) : CoroutineBase<T>(uCont.context, uCont), Runnable {
    override fun run() {
        cancelCoroutine(TimeoutCancellationException(time, context.delay, this))
    }

    override fun nameString(): String =
        "${super.nameString()}(timeMillis=$time)"
}
