/*
 * Answers whether the signed-in account should be treated as a free user, either through a
 * callback or by a synchronous read. Team-space links are never free, and blank or logged-out
 * accounts always are. Results are cached per account id under one lock, and a change of account
 * id wipes the cached value and any queued callbacks. Concurrent checks for an uncached account
 * share one subscription request, whose callback completes every queued caller on the main thread.
 */
package unnamed

import android.alibaba.member.base.MemberInterface
import android.os.Handler
import android.os.Looper
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.ModelAvailability
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

object AccountMembershipCache {
    private val lock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The account that the cached and pending fields belong to; resetIfAccountChanged compares
     * each incoming id against it.
     */
    private var currentAccountId: String? = null
    /**
     * Null means unknown; a value comes from a loaded subscription or from updateFromPayload.
     */
    private var cachedFreeUser: Boolean? = null
    /**
     * Account with a subscription request in flight, so later checks for it queue instead of
     * requesting again.
     */
    private var pendingAccountId: String? = null
    private val pendingCallbacks = mutableListOf<(Boolean) -> Unit>()

    fun checkFreeUser(linkType: RcLinkType, callback: (Boolean) -> Unit) {
        if (AccioWorkRuntime.getSpaceForLink(linkType)?.isTeamSpace == true) {
            runOnMainThread { callback(false) }
            return
        }
        val memberService = MemberInterface.getInstance()
        val accountId = resolveAccountId()
        // A blank id or a logged-out member counts as free without any request.
        if (accountId.isBlank() || !memberService.isLoggedIn()) {
            runOnMainThread { callback(true) }
            return
        }

        val cachedValue: Boolean?
        val shouldRequestSubscription: Boolean
        synchronized(lock) {
            resetIfAccountChanged(accountId)
            cachedValue = cachedFreeUser
            if (cachedValue == null) {
                pendingCallbacks += callback
                // A second caller for the same account while a request is pending only queues, so
                // two checks in a row send one getSubscriptionInfo.
                shouldRequestSubscription = pendingAccountId != accountId
                if (shouldRequestSubscription) {
                    pendingAccountId = accountId
                }
            } else {
                shouldRequestSubscription = false
            }
        }

        // The callback runs outside the lock, so it may call back into this object.
        cachedValue?.let { isFree ->
            runOnMainThread { callback(isFree) }
            return
        }
        if (shouldRequestSubscription) {
            memberService.getSubscriptionInfo(false, SubscriptionCallback(accountId))
        }
    }

    fun updateFromPayload(payload: MembershipInfo?) {
        val accountId = resolveAccountId()
        if (accountId.isBlank()) return
        synchronized(lock) {
            resetIfAccountChanged(accountId)
            // A null payload is treated as free.
            cachedFreeUser = payload == null || payload.isFreeUser()
        }
    }

    fun isFreeUser(linkType: RcLinkType): Boolean {
        if (AccioWorkRuntime.getSpaceForLink(linkType)?.isTeamSpace == true) {
            return false
        }
        val accountId = resolveAccountId()
        if (accountId.isBlank()) return true
        return synchronized(lock) {
            resetIfAccountChanged(accountId)
            // An unknown state reads as free and does not start a request.
            cachedFreeUser ?: true
        }
    }

    fun resolveModel(requested: CatalogItem, catalog: List<CatalogItem>, linkType: RcLinkType): CatalogItem {
        val freeUser = isFreeUser(linkType)
        // Prefer the catalog's entry with the same id, so availability is judged on the catalog's
        // copy.
        val aligned = catalog.firstOrNull { it.id == requested.id } ?: requested
        if (aligned.getAvailability(freeUser) == ModelAvailability.AVAILABLE) {
            return aligned
        }
        return pickAvailableModel(catalog, freeUser)
    }

    /**
     * Availability is checked as for a non-free user, so only models hidden even then are dropped.
     */
    fun filterVisibleModels(models: List<CatalogItem>): List<CatalogItem> =
        models.filter { it.getAvailability(false) != ModelAvailability.HIDDEN }

    private fun pickAvailableModel(models: List<CatalogItem>, freeUser: Boolean): CatalogItem {
        // Order: the default model if present and available, then the first available model, then
        // the default itself even when unavailable.
        return models.firstOrNull { it.id.equals(CatalogItem.default.id, ignoreCase = true) && it.getAvailability(freeUser) == ModelAvailability.AVAILABLE }
            ?: models.firstOrNull { it.getAvailability(freeUser) == ModelAvailability.AVAILABLE }
            ?: CatalogItem.default
    }

    private fun notifyResult(callback: (Boolean) -> Unit, freeUser: Boolean) {
        callback(freeUser)
    }

    private fun completePending(accountId: String, freeUser: Boolean, shouldCache: Boolean) {
        val callbacks: List<(Boolean) -> Unit>
        synchronized(lock) {
            // Completes only if this request is still the pending one and the account is
            // unchanged; otherwise the result is dropped and no callback runs.
            if (pendingAccountId == accountId && resolveAccountId() == accountId) {
                if (shouldCache) {
                    cachedFreeUser = freeUser
                }
                pendingAccountId = null
                // Copy and clear inside the lock, so callbacks queued afterwards wait for a fresh
                // request.
                callbacks = pendingCallbacks.toList()
                pendingCallbacks.clear()
            } else {
                callbacks = emptyList()
            }
        }
        // Callbacks run on the main thread, after the lock is released.
        runOnMainThread { callbacks.forEach { callback -> notifyResult(callback, freeUser) } }
    }

    private fun resetIfAccountChanged(accountId: String) {
        if (currentAccountId == accountId) return
        currentAccountId = accountId
        cachedFreeUser = null
        pendingAccountId = null
        pendingCallbacks.clear()
    }

    /**
     * Any exception from the member service is treated as no account, giving a blank id.
     */
    private fun resolveAccountId(): String = runCatching {
        MemberInterface.getInstance().getAccountId() ?: ""
    }.getOrDefault("")

    private fun runOnMainThread(block: () -> Unit) {
        // Runs inline when already on the main thread, so a callback may run before checkFreeUser
        // returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }

    class SubscriptionCallback(private val accountId: String) : MemberInterface.SubscriptionInfoCallback {
        override fun onSubscriptionInfoLoaded(membershipInfo: MembershipInfo?) {
            val freeUser = membershipInfo == null || membershipInfo.isFreeUser()
            completePending(accountId, freeUser, shouldCache = true)
        }

        override fun onSubscriptionInfoError(message: String?) {
            // Callers are told free, but nothing is cached and pendingAccountId is cleared, so the
            // next check sends a new request.
            completePending(accountId, freeUser = true, shouldCache = false)
        }
    }
}
