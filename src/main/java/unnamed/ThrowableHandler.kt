package unnamed

/**
 * Base for nullable-Throwable callbacks; concrete subclasses must implement both invoke and
 * handle.
 */
abstract class ThrowableHandler : (Throwable?) -> Unit {
    abstract fun handle(cause: Throwable?)
}
