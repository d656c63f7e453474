package unnamed

/** Adds and reads suppressed exceptions of a throwable (used through [checker] by ThrowablesKt). */
internal open class TypeChecker {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }

    open fun getSuppressed(exception: Throwable): List<Throwable> = exception.suppressed.asList()
}

/** The platform's own suppressed-exception support. */
internal class DefaultTypeChecker : TypeChecker()
