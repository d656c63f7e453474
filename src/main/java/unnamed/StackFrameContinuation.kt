package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

// Implements CoroutineStackFrame by delegating traversal of the caller frames to the
// wrapped continuation, while running it in the given context.
internal class StackFrameContinuation<T>(
    uCont: Continuation<T>,
    override val context: CoroutineContext
) : Continuation<T>,
    CoroutineStackFrame {
    private val delegate: Continuation<T> = uCont

    /**
     * Null when the wrapped continuation isn't a stack frame, ending the walk there.
     */
    override val callerFrame: CoroutineStackFrame?
        get() = delegate as? CoroutineStackFrame

    /**
     * Null means this wrapper adds no trace entry of its own.
     */
    override fun getStackTraceElement(): StackTraceElement? = null

    override fun resumeWith(result: Result<T>) {
        delegate.resumeWith(result)
    }
}
