package unnamed

/**
 * Base platform hooks for suppressed exceptions: looks the Throwable methods up by reflection,
 * so it also works where they are absent (then adding does nothing and the list is empty).
 */
open class PlatformSupport {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        try {
            Throwable::class.java.getMethod("addSuppressed", Throwable::class.java).invoke(cause, exception)
        } catch (e: Exception) {
            // No addSuppressed on this platform.
        }
    }

    open fun getSuppressed(exception: Throwable): List<Throwable> {
        return try {
            val suppressed = Throwable::class.java.getMethod("getSuppressed").invoke(exception)
            (suppressed as? Array<*>)?.filterIsInstance<Throwable>() ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }
}
