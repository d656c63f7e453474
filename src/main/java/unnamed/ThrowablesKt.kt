/*
 * Throwable helpers: suppressed-exception access goes through checker, two discard functions do
 * nothing, and stack traces are printed to a stream or writer or captured as a string.
 */
package unnamed

import java.io.PrintStream
import java.io.PrintWriter
import java.io.StringWriter

internal inline fun Throwable.addSuppressedCompat(exception: Throwable) {
    // Self-suppression is skipped because Throwable.addSuppressed rejects adding an exception to
    // itself.
    if (this !== exception) {
        checker.addSuppressed(this, exception)
    }
}

/**
 * Returns the stack trace of this throwable.
 */
internal fun Throwable.getStackTraceOf(): Array<StackTraceElement> = stackTrace

internal inline fun discardThrowable(e: Throwable) {}

internal fun Throwable.suppressedExceptionsOf(): List<Throwable> = checker.getSuppressed(this)

internal inline fun dropThrowable(e: Throwable) {}

/**
 * Touches the class of this throwable.
 */
internal inline fun Throwable.touchClass() {
  this.javaClass
}

internal inline fun Throwable.printStackTraceToStream(stream: PrintStream): Unit = printStackTrace(stream)

internal inline fun Throwable.printStackTraceToWriter(writer: PrintWriter) = printStackTrace(writer)

internal inline fun Throwable.stackTraceToString(): String {
    val baos = StringWriter()
    val writer = PrintWriter(baos)
    printStackTrace(writer)
    // Flushed before reading so that all printed output has reached the StringWriter.
    writer.flush()
    return baos.toString()
}
