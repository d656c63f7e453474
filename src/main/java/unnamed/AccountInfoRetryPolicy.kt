package unnamed

/**
 * Simple retry policy allowing a limited number of attempts.
 */
object AccountInfoRetryPolicy {
    const val MAX_ATTEMPTS: Int = 2

    /**
     * With MAX_ATTEMPTS 2, attempts 0 and 1 retry and 2 onward do not.
     */
    fun shouldRetry(attempt: Int): Boolean = attempt < MAX_ATTEMPTS
}
