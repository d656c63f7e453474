package unnamed

/**
 * Holds the lifecycle token of the work runtime's current connection for the signed-in account.
 * A new account drops the token; a reset parks it so that restore can bring it back.
 */
class ScratchTokenStore {
    private var generation = 0L
    private var accountId: String? = null
    private var active: WorkLifecycleToken? = null
    private var parked: WorkLifecycleToken? = null

    @Synchronized
    fun newToken(): WorkLifecycleToken = WorkLifecycleToken(++generation, accountId)

    @Synchronized
    fun store(token: WorkLifecycleToken) {
        active = token
        parked = null
    }

    @Synchronized
    fun release(token: WorkLifecycleToken) {
        if (active == token) active = null
    }

    @Synchronized
    fun hasActive(): Boolean = active != null

    @Synchronized
    fun active(): WorkLifecycleToken? = active

    @Synchronized
    operator fun contains(token: WorkLifecycleToken): Boolean = active == token

    /** A connect may start only with the active token, a ready session and no connect running or done. */
    @Synchronized
    fun canConnect(
        token: WorkLifecycleToken,
        sessionReady: Boolean,
        connectionInFlight: Boolean,
        connectionReady: Boolean,
    ): Boolean = active == token && sessionReady && !connectionInFlight && !connectionReady

    /** Drops the token held for [accountId] and returns it, or null when none was held for it. */
    @Synchronized
    fun remove(accountId: String): WorkLifecycleToken? {
        val token = active?.takeIf { it.accountIdOrNull == accountId } ?: return null
        active = null
        return token
    }

    /** Switches to [accountId]; returns it when the account changed, null when it is the same. */
    @Synchronized
    fun update(accountId: String?): String? {
        if (this.accountId == accountId) return null
        this.accountId = accountId
        active = null
        parked = null
        return accountId
    }

    @Synchronized
    fun matches(accountId: String?): Boolean = this.accountId == accountId

    @Synchronized
    fun reset() {
        parked = active ?: parked
        active = null
    }

    @Synchronized
    fun restore(): WorkLifecycleToken? {
        val token = parked ?: return null
        parked = null
        active = token
        return token
    }
}
