package unnamed

/**
 * 重试策略。
 *
 * 总共最多 MAX_ATTEMPTS 次尝试；refresh 成功后不再重试。
 */
object RetryPolicy {

    /** 最多 1 次重试（即 attemptIndex = 0、1）。 */
    private const val MAX_ATTEMPTS = 2

    /**
     * 是否应该重试本次请求。
     *
     * @param attemptIndex 当前尝试索引，0 = 首次，1 = 第一次重试，以此类推。
     * @param refreshSucceeded refresh 是否已成功。
     * @return true 表示允许重试。
     */
    fun shouldRetry(attemptIndex: Int, refreshSucceeded: Boolean): Boolean {
        // With MAX_ATTEMPTS 2, only attemptIndex 0 may retry, and never after a successful
        // refresh.
        return attemptIndex < MAX_ATTEMPTS - 1 && !refreshSucceeded
    }
}
