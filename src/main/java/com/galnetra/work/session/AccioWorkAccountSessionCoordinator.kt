/*
 * Tracks the signed-in member's work session and turns login, logout and token-refresh callbacks
 * into a readiness state, an App space bootstrap and a connection refresh. start registers the
 * auth listener, and each callback launches on the scope and mostly ends in refresh. refresh
 * resolves the token through currentToken, publishes readiness, then runs bootstrapSpace and a
 * single deduplicated connection job. awaitCurrentAccount suspends on the readiness flow, while
 * the isAccountReady-style queries read the mutable fields directly. Per-token fields are wiped
 * together by clearState whenever the runtime's token changes or a logout is accepted.
 */
package com.galnetra.work.session

import android.alibaba.member.authlife.AuthLifecycleListener
import android.alibaba.member.base.MemberInterface
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import unnamed.AccountSession
import unnamed.AppSpaceManager
import unnamed.AppSpaceState
import unnamed.WorkLifecycleToken

/**
 * Token-scoped account orchestration: login callbacks, the current member token,
 * account-specific space bootstrapping, and readiness state.
 */
internal class AccioWorkAccountSessionCoordinator(
    private val gateway: AccioWorkSessionGateway,
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate,
    ),
) {
    private var started = false
    private var loggedOut = false
    private var currentToken: WorkLifecycleToken? = null
    /**
     * Set when a reported login matches the resolved token; bootstrapSpace then treats the
     * bootstrap as interactive.
     */
    private var readyToken: WorkLifecycleToken? = null
    /**
     * Account id from onAccountLogin, kept until the next currentToken call consumes it.
     */
    private var pendingAccountId: String? = null
    private var spaceBootstrapped = false
    private var bootstrapRequest: Deferred<Result<AppSpaceState>>? = null
    private var refreshJob: Job? = null
    /**
     * Holds the member access token the current refreshJob was started for, not an account id.
     */
    private var refreshAccountId: String? = null
    /**
     * Starts Pending; awaitCurrentAccount waits for it to leave that value.
     */
    private val readinessState = MutableStateFlow<AccountReadiness>(AccountReadiness.Pending)

    private val listener = object : AuthLifecycleListener {
        override fun onRefreshAccessToken(
            aliId: String?,
            loginId: String?,
            accessToken: String?,
            isSuccess: Boolean,
        ) {
            if (!isSuccess || aliId.isNullOrBlank() || accessToken.isNullOrBlank()) return
            // The token is captured before launching, so a token swap before the coroutine runs
            // makes the containsToken check drop this callback.
            val token = AccioWorkRuntime.instance.authToken
            scope.launch {
                val member = MemberInterface.getInstance()
                // Stale refreshes are ignored: the runtime no longer holds the token, or the
                // member's id or access token differs from the callback's.
                if (!AccioWorkRuntime.instance.containsToken(token) ||
                    member.getAliId() != aliId ||
                    member.accessToken != accessToken
                ) {
                    return@launch
                }
                refresh()
            }
        }

        override fun onAccountLogin(aliId: String?, loginId: String?, isSuccess: Boolean) {
            if (!isSuccess || aliId.isNullOrBlank()) return
            scope.launch {
                val currentAccount = MemberInterface.getInstance().getAliId()
                // A login for another account than the member's current one is ignored; a blank
                // current id lets it through.
                if (!currentAccount.isNullOrBlank() && currentAccount != aliId) return@launch
                pendingAccountId = aliId
                loggedOut = false
                refresh()
            }
        }

        override fun onAccountLogout(aliId: String?, loginId: String?) {
            val token = AccioWorkRuntime.instance.authToken
            scope.launch {
                if (!AccioWorkRuntime.instance.containsToken(token)) return@launch
                // Logout handling goes on only when handleAccountChange accepts the account.
                if (!AccioWorkRuntime.instance.handleAccountChange(aliId)) return@launch
                clearState()
                AppSpaceManager.clearActiveSpace()
                loggedOut = true
                readinessState.value = AccountReadiness.Unavailable
                // A null aliId falls back to the account id carried by the captured token.
                gateway.resetForAccount(aliId ?: token.accountIdOrNull)
            }
        }

        override fun onPostAccountLoadFinished(hasAccountLogin: Boolean) {
            scope.launch {
                loggedOut = !hasAccountLogin
                refresh()
            }
        }
    }

    /**
     * Returns null when not logged in or the id is blank. loginAccountChanged is read before
     * clearState can null pendingAccountId, so a login for "A" still marks the new token as ready.
     */
    private fun currentToken(): WorkLifecycleToken? {
        val member = MemberInterface.getInstance()
        if (!member.isLoggedIn()) return null
        val accountId = member.getAliId()?.takeIf { it.isNotBlank() } ?: return null
        val loginAccountChanged = pendingAccountId == accountId
        // The result is ignored here; the call only syncs the runtime before authToken is read.
        AccioWorkRuntime.instance.handleAccountChange(accountId)
        val token = AccioWorkRuntime.instance.authToken
        // A different token invalidates every per-token field and the link.
        if (currentToken != token) {
            clearState()
            currentToken = token
            gateway.resetLink()
        }
        if (loginAccountChanged && readyToken != token) {
            readyToken = token
            spaceBootstrapped = true
        }
        // Cleared on every resolution, so a pending login applies to one token only.
        pendingAccountId = null
        return token
    }

    fun start() {
        // Repeated calls neither register the listener twice nor refresh again.
        if (started) return
        started = true
        MemberInterface.getInstance().addAuthLifecycleListener(listener)
        refresh()
    }

    /** Resolves the current token and publishes the matching readiness state. */
    private fun publishReadiness(): WorkLifecycleToken? {
        val token = currentToken()
        // Ready needs both a token and a logged-in AccountSession; otherwise a recorded logout
        // yields Unavailable and anything else stays Pending.
        readinessState.value = if (token != null && AccountSession.instance.isLoggedIn()) {
            AccountReadiness.Ready(token)
        } else if (loggedOut) {
            AccountReadiness.Unavailable
        } else {
            AccountReadiness.Pending
        }
        return token
    }

    fun requestRefresh() {
        refresh()
    }

    fun cancelConnectionRefresh() {
        refreshJob?.cancel()
        refreshJob = null
    }

    fun refresh() {
        scope.launch {
            val token = publishReadiness() ?: return@launch
            val accountId = token.accountIdOrNull ?: return@launch
            if (AccioWorkRuntime.instance.initialized && AccountSession.instance.isLoggedIn()) {
                // Bootstrap runs in its own coroutine so it does not delay the connection job; its
                // non-cancellation failures are dropped.
                scope.launch {
                    bootstrapSpace(accountId).exceptionOrNull()?.let { rethrowIfCancelled("space", it) }
                }
                val memberSeq = MemberInterface.getInstance().accessToken
                val activeRefresh = refreshJob
                // An active job for the same access token is kept. A new token cancels it and
                // starts another.
                if (activeRefresh?.isActive == true && refreshAccountId == memberSeq) return@launch
                refreshJob?.cancel()
                refreshAccountId = memberSeq
                refreshJob = scope.launch {
                    try {
                        // A false result means no VPS connection, so the foreground notification
                        // is skipped.
                        val vpsReady = AccioWorkRuntime.instance.vpsManager.awaitVpsConnectionOperation()
                        if (!vpsReady) return@launch
                        // Rechecked after the wait, since the account may have changed meanwhile.
                        if (!AccioWorkRuntime.instance.containsToken(token) ||
                            !AccioWorkRuntime.instance.initialized
                        ) {
                            return@launch
                        }
                        gateway.onAppForeground()
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // Only cancellation escapes; any other exception ends the job quietly.
                        rethrowIfCancelled("connection", error)
                    }
                }
            }
        }
    }

    suspend fun awaitCurrentAccount(): Result<WorkLifecycleToken> =
        withContext(scope.coroutineContext.minusKey(Job)) {
            publishReadiness()
            // Gives up after ACCOUNT_RESTORE_TIMEOUT_MS: a timeout and Unavailable both fail, and
            // only Ready succeeds.
            val readiness = withTimeoutOrNull(ACCOUNT_RESTORE_TIMEOUT_MS) {
                readinessState.first { it != AccountReadiness.Pending }
            }
            when (readiness) {
                null -> Result.failure(IllegalStateException("Account restoration timed out"))
                is AccountReadiness.Ready -> Result.success(readiness.token)
                else -> Result.failure(IllegalStateException("Login session is not valid"))
            }
        }

    suspend fun bootstrapSpace(accountId: String): Result<AppSpaceState> = withContext(
        scope.coroutineContext.minusKey(Job),
    ) {
        val token = currentToken()
        // A caller holding an old account id gets a failure instead of bootstrapping it.
        if (token?.accountIdOrNull != accountId) {
            return@withContext Result.failure(IllegalStateException("Account changed"))
        }
        // Joins an in-flight request; any token change would already have cancelled and cleared it
        // in clearState.
        bootstrapRequest?.takeIf { it.isActive }?.let { return@withContext it.await() }
        val state = AppSpaceManager.state.value
        // Already ready for this account, so no request is made.
        if (state.accountId == accountId && state.isReady) return@withContext Result.success(state)

        // Interactive logins disable initial adoption and are tracked as "interactive"; restored
        // sessions allow it.
        val interactive = readyToken == token
        // Lazy start lets bootstrapRequest be stored before the body can run, so concurrent
        // callers find and join it.
        val request = scope.async(start = CoroutineStart.LAZY) {
            AccioWorkRuntime.instance.bootstrapAppSpace(
                accountId = accountId,
                allowInitialAdoption = !interactive,
                trackingLoginType = if (interactive) "interactive" else "restored",
            )
        }
        bootstrapRequest = request
        request.start()
        // If clearState cancels the request, this await throws cancellation to the caller.
        request.await()
    }

    private fun clearState() {
        // Cancels in-flight work before dropping the references, so nothing keeps running for the
        // old token.
        bootstrapRequest?.cancel()
        bootstrapRequest = null
        refreshJob?.cancel()
        refreshJob = null
        refreshAccountId = null
        readyToken = null
        pendingAccountId = null
        currentToken = null
        spaceBootstrapped = false
    }

    /** Clears the interactive-bootstrap flag once the account is ready. */
    fun consumeBootstrapped(accountId: String): Boolean {
        // Clears spaceBootstrapped only when the account is ready. After that, readiness depends
        // solely on the live space and link checks.
        if (!isAccountReady(accountId)) return false
        spaceBootstrapped = false
        return true
    }

    /**
     * Requires the current token's account, then either the bootstrapped flag or a VPS link with a
     * ready, non-synchronizing, non-failed space for that account.
     */
    fun isAccountReady(accountId: String): Boolean = currentToken?.accountIdOrNull == accountId &&
        (spaceBootstrapped ||
            run {
                val space = AppSpaceManager.state.value
                gateway.linkTypeState.value == RcLinkType.VPS &&
                    space.accountId == accountId &&
                    space.isReady &&
                    !space.isSynchronizing &&
                    !space.hasFailed
            })

    /** A login for [accountId] was reported and its token is not resolved yet. */
    fun hasPendingLogin(accountId: String): Boolean = pendingAccountId == accountId

    /** The account's App space is loaded into the manager but no space is chosen yet, so the user has to pick one. */
    fun needsSpaceSelection(accountId: String): Boolean = AppSpaceManager.state.value.let {
        it.accountId == accountId && !it.isSelected
    }

    /** The selection is offered again for an account already handled while its space is still unchosen. */
    fun shouldRepresentSpaceSelection(accountId: String): Boolean = needsSpaceSelection(accountId)

    /**
     * All three must agree: the runtime holds the token, the member's id matches it, and
     * AccountSession is logged in.
     */
    fun isTokenActive(token: WorkLifecycleToken): Boolean =
        AccioWorkRuntime.instance.containsToken(token) &&
            MemberInterface.getInstance().getAliId() == token.accountIdOrNull &&
            AccountSession.instance.isLoggedIn()

    /**
     * Rethrows only cancellation; any other error returns without effect.
     */
    private fun rethrowIfCancelled(stage: String, error: Throwable) {
        if (error is CancellationException) throw error
    }

    /**
     * Pending is the initial value, Ready carries the resolved token, and Unavailable follows a
     * logout.
     */
    private sealed interface AccountReadiness {
        data object Pending : AccountReadiness
        data class Ready(val token: WorkLifecycleToken) : AccountReadiness
        data object Unavailable : AccountReadiness
    }

    companion object {
        /**
         * Thirty seconds, the longest awaitCurrentAccount waits for readiness.
         */
        private const val ACCOUNT_RESTORE_TIMEOUT_MS = 30_000L
    }
}
