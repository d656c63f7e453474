/*
 * Disposes the wrapped handle whenever the cancellation handler is invoked, whatever the cause.
 */
package unnamed

import kotlinx.coroutines.DisposableHandle

class DisposeOnCancel(private val handle: DisposableHandle) : JobCancellationHandler() {
    override fun invoke(cause: Throwable?) = handle.dispose()
}
