/*
 * Builds a CancellationException with both message and cause, and routes addSuppressed through
 * addSuppressedCompat.
 */
package unnamed

import java.util.concurrent.CancellationException

public fun CancellationException(message: String?, cause: Throwable?): CancellationException {
    return CancellationException(message).apply {initCause(cause)}
}

internal fun Throwable.addSuppressed(other: Throwable) =
    this.addSuppressedCompat(other)
