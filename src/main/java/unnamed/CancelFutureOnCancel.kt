/*
 * Cancels the wrapped future, without interrupting a running task, only when cancellation comes
 * with a non-null cause.
 */
package unnamed

import java.util.concurrent.Future

internal class CancelFutureOnCancel(private val future: Future<*>) : NotCompletedBase() {
    override fun onCancellation(cause: Throwable?) {
        if (cause != null) {
            future.cancel(false)
        }
    }

    override fun toString(): String = "CancelFutureOnCancel[$future]"
}
