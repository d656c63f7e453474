package unnamed

import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.jvm.JvmField

/**
 * Coroutine stack frame backed by a given `StackTraceElement`.
 */
@PublishedApi
internal class StackTraceFrame(
    override val callerFrame: CoroutineStackFrame?,
    @JvmField val stackTraceElement: StackTraceElement
) : CoroutineStackFrame {
    /**
     * Always the element given at construction. callerFrame is null for the last frame.
     */
    override fun getStackTraceElement(): StackTraceElement = stackTraceElement
}
