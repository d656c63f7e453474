package unnamed

import kotlin.PublishedApi
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.jvm.JvmName
import kotlinx.coroutines.debug.internal.DebugCoroutineInfoImpl

/**
 * Captured state of a coroutine, copied from its debug info.
 */
@PublishedApi
internal class CoroutineDebugSnapshot(source: DebugCoroutineInfoImpl, context: CoroutineContext) {
    /**
     * The context of the coroutine.
     */
    public val context: CoroutineContext = context

    /**
     * Every property is read from source once, at construction, and is not re-read on later
     * access.
     */
    public val sourceFrame: CoroutineStackFrame? = source.d()

    /**
     * The sequence number of the coroutine.
     */
    public val sequenceNumber: Long = source.b

    /**
     * Nullable results are not expected here; the list is kept exactly as source returned it.
     */
    public val creationStackTrace: List<StackTraceElement> = source.e()

    /**
     * The state in a string representation.
     */
    public val state: String = source.g()

    /**
     * The last observed thread.
     */
    public val lastObservedThread: Thread? = source.`lastObservedThread`

    /**
     * The last observed frame in the coroutine execution.
     */
    public val lastObservedFrame: CoroutineStackFrame? = source.f()

    /**
     * The last observed stack trace.
     */
    @get:JvmName("lastObservedStackTrace")
    public val lastObservedStackTrace: List<StackTraceElement> = source.h()
}
