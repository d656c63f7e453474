/*
 * Holds two shared sentinel markers and converts between nanoseconds and milliseconds, with
 * millisToNanos clamped to 0..Long.MAX_VALUE.
 */
package unnamed

private const val MODE_NONE = 0
private const val MODE_SHARED = 1
private const val MODE_EXCLUSIVE = 2

private const val NANOS_PER_MILLI = 1_000_000L

private const val MAX_MILLIS = Long.MAX_VALUE / NANOS_PER_MILLI

private const val MAX_NANOS = Long.MAX_VALUE / 2

object TaskTimes  {

    @JvmField
    val REMOVED_TASK = Sentinel("REMOVED_TASK")

    @JvmField
    val CLOSED_EMPTY = Sentinel("CLOSED_EMPTY")


    /**
     * Integer division truncates toward zero, so 1,999,999 ns gives 1 ms and negative inputs stay
     * negative.
     */
    @JvmStatic
    fun nanosToMillis(timeNanos: Long): Long = timeNanos / NANOS_PER_MILLI

    /**
     * Converts milliseconds to nanoseconds; non-positive values give 0 and values that
     * would overflow give [Long.MAX_VALUE].
     */
    @JvmStatic
    fun millisToNanos(timeMillis: Long): Long = when {
        timeMillis <= 0L -> 0L
        // MAX_MILLIS is the largest count whose product fits in a Long; at or above it the result
        // saturates instead of wrapping.
        timeMillis >= MAX_MILLIS -> Long.MAX_VALUE
        else -> timeMillis * NANOS_PER_MILLI
    }
}
