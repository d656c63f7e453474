/*
 * Builds a StackTraceElement via createCoroutineFrame from a fresh Exception and a class's simple
 * name; the inline methods create that exception in the caller's frame.
 */
package unnamed

internal class CallerStackTraceHelper {

    @Suppress("NOTHING_TO_INLINE")
    inline fun getFirstCallerTrace(): StackTraceElement {
        return createCoroutineFrame(Exception(), hr9::class.java.simpleName)
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun getSecondCallerTrace(): StackTraceElement {
        return createCoroutineFrame(Exception(), lr9::class.java.simpleName)
    }
}
