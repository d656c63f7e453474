/*
 * Builds marker stack frames for coroutines, reusing the file and line of a throwable's top frame.
 */
package unnamed

private const val COROUTINE_SUFFIX = "_COROUTINE"

public fun createCoroutineFrame(e: Throwable, name: String): StackTraceElement {
    return e.buildStackTraceElement(name)
}

internal val coroutineSuffix get() = COROUTINE_SUFFIX

internal fun Throwable.buildStackTraceElement(className: String): StackTraceElement {
    // Throws ArrayIndexOutOfBoundsException when the throwable has an empty stack trace.
    val current = this.stackTrace[0]
    // For className "Foo" the frame reads "_COROUTINE.Foo._".
    return StackTraceElement("$COROUTINE_SUFFIX.$className", "_", current.fileName, current.lineNumber)
}
