package unnamed

/**
 * Throttles the space checks of one link: a check already running for a connection is not started
 * again, and a connection checked within the last minute is checked again only on refresh.
 */
class SpaceCheckLimiter {
    private var pendingKey: SpaceVerificationContext? = null
    private var checkedKey: SpaceVerificationContext? = null
    private var checkedAt = 0L

    @Synchronized
    fun record(key: SpaceVerificationContext, now: Long) {
        checkedKey = key
        checkedAt = now
    }

    @Synchronized
    fun isPending(key: SpaceVerificationContext): Boolean = pendingKey == key

    @Synchronized
    fun allow(key: SpaceVerificationContext, refresh: Boolean, now: Long): Boolean {
        if (!refresh && (pendingKey == key || (checkedKey == key && now - checkedAt < RECHECK_INTERVAL_MS))) {
            return false
        }
        pendingKey = key
        checkedKey = key
        checkedAt = now
        return true
    }

    @Synchronized
    fun clearPending(key: SpaceVerificationContext) {
        if (pendingKey == key) pendingKey = null
    }

    @Synchronized
    fun complete(key: SpaceVerificationContext) {
        if (pendingKey == key) pendingKey = null
        checkedKey = key
    }

    private companion object {
        const val RECHECK_INTERVAL_MS = 60_000L
    }
}
