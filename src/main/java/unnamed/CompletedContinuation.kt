/*
 * Holds a finished result plus optional cancellation callbacks; a non-null cancelCause marks it
 * cancelled, and callCancelHandlers passes each present callback with the cause to cont.
 */
package unnamed

public data class CompletedContinuation(
    @JvmField val result: Any?,
    @JvmField val cancelHandler: NotCompletedBase? = null,
    @JvmField val onCancellation: ((cause: Throwable) -> UnitValue)? = null,
    @JvmField val idempotentResume: Any? = null,
    @JvmField val cancelCause: Throwable? = null
) {
    val isCancelled: Boolean get() = cancelCause != null

    fun callCancelHandlers(cont: kotlinx.coroutines.c<*>, cause: Throwable) {
        cancelHandler?.let { cont.i(it, cause) }
        onCancellation?.let { cont.l(it, cause) }
    }
}
