package unnamed

/**
 * Pairs a completion [result] with the [onCancellation] handler that belongs to it.
 * @property result value the continuation is resumed with.
 * @property onCancellation handler invoked with the cause when the result is cancelled.
 */
public data class CompletedWithCancellation(
    @JvmField public val result: Any?,
    @JvmField public val onCancellation: (cause: Throwable) -> Unit
)
