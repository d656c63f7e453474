package unnamed

import kotlinx.coroutines.CoroutineExceptionHandler
import java.util.ServiceLoader

/**
 * Exception handlers registered through [ServiceLoader].
 */
val handlers: Collection<CoroutineExceptionHandler> =
    ServiceLoader
        .load(CoroutineExceptionHandler::class.java, CoroutineExceptionHandler::class.java.classLoader)
        .asSequence()
        .toList()

/**
 * Throws [IllegalStateException] if this handler was not loaded through [ServiceLoader].
 */
@Suppress("unused")
internal fun CoroutineExceptionHandler.requireRegistered() {
  // Compares by equals against the handlers loaded once, when this file's properties are first
  // initialised.
  check(handlers.contains(this)) { "Exception handler was not found via a ServiceLoader" }
}

/**
 * Passes [exception] to the uncaught exception handler of the current thread.
 */
internal fun dispatchUncaught(exception: Throwable) {
  // A live thread returns its thread group when no handler is set, so this is never null here.
  val currentJavaThread = Thread.currentThread()
  currentJavaThread.uncaughtExceptionHandler
    .uncaughtException(currentJavaThread, exception)
}
