package unnamed

/**
 * A clock that reads a monotonic time value.
 */
abstract class TimeSource {
    abstract fun read(): Long
}
