package unnamed

/**
 * Wraps [System.nanoTime] as a [TimeSource].
 */
object SystemNanoClock : TimeSource() {
    /**
     * Only differences between readings are meaningful, since nanoTime is not wall-clock time.
     */
    override fun read(): Long = System.nanoTime()
}
