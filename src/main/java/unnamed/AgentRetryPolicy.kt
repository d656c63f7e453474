/*
 * Decides whether a failed run may be retried: all three flags must hold and retryOrdinal must
 * stay below MAX_ATTEMPTS, so 0 and 1 pass while 2 stops.
 */
package unnamed

public object AgentRetryPolicy {
    public const val MAX_ATTEMPTS: Int = 2

    public fun shouldRetry(
        retryOrdinal: Int,
        retryable: Boolean,
        isAgent: Boolean,
        hasInstallContract: Boolean,
    ): Boolean {
        return retryable && isAgent && hasInstallContract && retryOrdinal < MAX_ATTEMPTS
    }

    public fun isRetrySupported(isAgent: Boolean): Boolean {
        return isAgent
    }
}
