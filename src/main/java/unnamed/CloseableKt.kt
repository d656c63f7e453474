/*
 * Runs a block with a closeable resource and closes it afterwards, even when the block throws.
 */
package unnamed

import java.io.Closeable

@PublishedApi
internal fun Closeable?.closeFinally(cause: Throwable?): Unit = when {
    this == null -> {}
    cause == null -> close()
    else ->
        try {
            close()
        } catch (closeException: Throwable) {
            // The close failure is attached as suppressed, so the block's original exception still
            // propagates.
            cause.addSuppressedCompat(closeException)
        }
}

inline fun <T : Closeable?, R> T.useResource(block: (T) -> R): R {
    var exception: Throwable? = null
    try {
        return block(this)
    } catch (e: Throwable) {
        exception = e
        throw e
    } finally {
        this.closeFinally(exception)
    }
}
