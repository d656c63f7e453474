/*
 * Tracks the current account and network environment as a scope and publishes the currency and
 * delivery country for that scope. Login, logout, token refresh, app foreground and a local
 * broadcast all lead to refresh on the main thread. When the scope changes, refresh resets the
 * in-memory defaults and applies cached or default values, then queries the account service if
 * someone is logged in. Asynchronous results count only while the generation and scope captured at
 * request time still match. applyCache stores the state, syncs the currency into rate settings and
 * default request params, and announces country changes.
 */
package com.alibaba.intl.android.apps.poseidon.app.locale

import android.alibaba.member.base.CommercePreferencesCallback
import android.alibaba.member.base.MemberInterface
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.galnetra.android.home.settings.commerce.CommerceDefaults
import com.galnetra.android.utils.AppStateManager
import com.ali.user.mobile.icbu.register.util.CountryUtils
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.intl.android.mtop.MtopClient
import com.alibaba.intl.android.network.extras.DefaultParamsUtil
import com.alibaba.intl.android.rate.sdk.biz.BizRate
import android.nirvana.core.async.TaskFactory
import unnamed.AccountListener
import unnamed.AccountPreferences
import unnamed.Logger
import kotlin.jvm.JvmStatic

/**
 * Publishes the effective commerce preferences for the current account scope.
 */
object CommercePreferencesRuntime {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Scope last adopted by refresh; null makes the next refresh treat any scope as new.
     */
    private var scope: ScopeModel? = null

    /**
     * Volatile because the public currency and deliverTo getters have no thread check, yet they
     * read the state that the main thread writes.
     */
    @Volatile
    private var state: StateModel? = null
    private var initialized = false
    /**
     * Bumped on every scope change so callbacks from an earlier scope can recognise themselves as
     * stale.
     */
    private var generation = 0L
    /**
     * Stops a second query for the same scope; it is cleared on a scope change so the new scope
     * can query while an older request is still in flight.
     */
    private var querying = false
    private var defaults: CommerceDefaults? = null
    /**
     * Lets only the latest defaults resolution write, even within one generation, e.g. a no-IP
     * lookup from a scope change followed by an IP lookup after an unconfigured snapshot.
     */
    private var defaultsRequestId = 0L

    private val authListener = object : AccountListener() {
        override fun onAccountLogin(aliId: String?, loginId: String?, isSuccess: Boolean) {
            if (isSuccess) {
                sessionChanged()
            }
        }

        override fun onAccountLogout(aliId: String?, loginId: String?) {
            sessionChanged()
        }

        override fun onPostAccountLoadFinished(hasAccountLogin: Boolean) {
            sessionChanged()
        }

        override fun onRefreshAccessToken(
            aliId: String?,
            loginId: String?,
            accessToken: String?,
            isSuccess: Boolean
        ) {
            if (isSuccess) {
                // A token refresh keeps the scope, so refresh only re-applies the cache and
                // queries if no query is pending.
                onMain { refresh() }
            }
        }
    }

    private val appStateListener = object : AppStateManager.AppStateListener {
        override fun onAppEnterForeground(backgroundDuration: Long) {
            onMain { refresh() }
        }

        override fun onAppEnterBackground() {}
    }

    private val preferencesReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A live scope that differs from the adopted one needs the full refresh path;
            // otherwise re-reading the cache is enough.
            if (scope != currentScope()) {
                refresh()
            } else {
                applyCache()
            }
        }
    }

    /**
     * Registers the listeners once and performs the first refresh on the main thread.
     */
    @JvmStatic
    fun init() {
        onMain {
            // Guards against registering the listeners and receiver twice when init is called
            // repeatedly.
            if (initialized) return@onMain
            initialized = true
            member.addAuthLifecycleListener(authListener)
            AppStateManager.addListener(appStateListener)
            LocalBroadcastManager.getInstance(context)
                .registerReceiver(
                    preferencesReceiver,
                    IntentFilter("commerce_preferences_changed")
                )
            refresh()
        }
    }

    @JvmStatic
    val currency: String
        get() = effectiveValues().currency

    @JvmStatic
    val deliverTo: String
        get() = effectiveValues().country

    private fun refresh() {
        val currentScope = currentScope()
        // Example: after account A logs out, accountId becomes null, the scopes differ, and
        // generation goes from n to n+1.
        if (scope != currentScope) {
            scope = currentScope
            generation++
            querying = false
            // A default country must never cross account boundaries.
            defaults = CommerceDefaults.defaultForRegion()
            resolveDefaults(currentScope, allowIpLookup = false)
        }
        // Applies cached values or defaults right away, before any query answers.
        applyCache()
        // Logged-out scopes never query and rely on device defaults.
        if (currentScope.accountId != null && !querying) {
            querying = true
            val requestScope = currentScope
            val requestGeneration = generation
            member.queryCommercePreferences(object : CommercePreferencesCallback {
                override fun onSuccess(snapshot: AccountPreferences, applied: Boolean) {
                    if (!isCurrent(requestScope, requestGeneration)) return
                    querying = false
                    applyCache()
                    // No configured account preferences, so device defaults are resolved again,
                    // now with IP lookup allowed.
                    if (!snapshot.isConfigured) {
                        resolveDefaults(requestScope, allowIpLookup = true)
                    }
                }

                override fun onError(code: String, current: AccountPreferences?) {
                    if (!isCurrent(requestScope, requestGeneration)) return
                    querying = false
                    applyCache()
                    Logger.warn(
                        CommercePreferencesRuntime::class.java.simpleName,
                        "Commerce preferences refresh failed: $code"
                    )
                }
            })
        }
    }

    /**
     * Resolves device-derived defaults. The result is kept in memory only.
     */
    private fun resolveDefaults(targetScope: ScopeModel, allowIpLookup: Boolean) {
        val requestGeneration = generation
        // Pre-increment, so this call's id is the newest until another resolution starts.
        val requestId = ++defaultsRequestId
        TaskFactory.forJob {
            CommerceDefaults.resolveForDevice(context, allowIpLookup)
        }.onSuccess { resolved: CommerceDefaults ->
            if (isCurrent(targetScope, requestGeneration) && requestId == defaultsRequestId) {
                defaults = resolved
                applyCache()
            }
        }.onError { error ->
            if (isCurrent(targetScope, requestGeneration) && requestId == defaultsRequestId) {
                Logger.error(
                    CommercePreferencesRuntime::class.java.simpleName,
                    "Commerce defaults resolution failed: $error"
                )
            }
        }.execute()
    }

    private fun applyCache() {
        val targetScope = scope ?: return
        // currentScope reads live account state, so it is checked both before and after the values
        // are computed, in case it changed in between.
        if (targetScope != currentScope()) return
        val values = cachedValues(targetScope)
            ?: defaults
            ?: CommerceDefaults.defaultForRegion()
        if (targetScope != currentScope()) return
        val previous = state
        state = StateModel(targetScope, values)
        // Writes only when the stored currency differs. The flag code comes from the currency,
        // e.g. "EUR" gives "EU", and anything unlisted such as "GBP" gives "US".
        if (BizRate.getSelectCurrencySettings(context) != values.currency) {
            BizRate.saveSelectCurrencySettings(
                context,
                values.currency,
                CountryUtils.getCountryFlagUrl(
                    "https://static.example/@u/mobile/g/common/flags/1.0.0/assets/",
                    when (values.currency) {
                        "KRW" -> "KR"
                        "JPY" -> "JP"
                        "EUR" -> "EU"
                        "CNY" -> "CN"
                        else -> "US"
                    }
                )
            )
        }
        DefaultParamsUtil.changeCurrency(values.currency)
        // The first application, with no previous state, never broadcasts; later ones broadcast
        // only when the country actually changes.
        if (previous != null && previous.values.country != values.country) {
            LocalBroadcastManager.getInstance(context)
                .sendBroadcast(Intent("country_code_changed"))
        }
    }

    private fun cachedValues(targetScope: ScopeModel): CommerceDefaults? {
        val accountId = targetScope.accountId ?: return null
        val accountPreferences = member.getCachedCommercePreferences() ?: return null
        // The cache counts only for the same account and a configured snapshot. A missing currency
        // or deliverTo drops the whole snapshot to the fallback rather than mixing sources.
        return if (accountPreferences.accountId == accountId && accountPreferences.isConfigured) {
            val currency = accountPreferences.currency ?: return null
            val deliverTo = accountPreferences.deliverTo ?: return null
            CommerceDefaults(currency, deliverTo)
        } else {
            null
        }
    }

    private fun effectiveValues(): CommerceDefaults {
        val currentScope = currentScope()
        // State from another scope is ignored, e.g. just after logout and before the posted
        // refresh has run. This path never consults the resolved defaults field.
        state?.takeIf { it.scope == currentScope }?.let { return it.values }
        return cachedValues(currentScope)
            ?: CommerceDefaults.defaultForRegion()
    }

    private fun currentScope(): ScopeModel = ScopeModel(
        accountId = member.getCurrentAccountId()?.takeIf {
            // A blank id or a missing login yields a null accountId, which marks a logged-out
            // scope.
            it.isNotBlank() && member.hasAccountLogin()
        },
        environment = MtopClient.getMtopRuntime()?.envMode ?: -1
    )

    /**
     * All three must hold: the request's generation is current, the adopted scope matches, and the
     * live scope has not moved on.
     */
    private fun isCurrent(targetScope: ScopeModel, requestGeneration: Long): Boolean =
        generation == requestGeneration && scope == targetScope && currentScope() == targetScope

    /**
     * Account callbacks can arrive on arbitrary threads, so the block always runs on the main thread.
     */
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    private fun sessionChanged() {
        onMain {
            // Clearing the scope forces a generation bump even when the same account id logs back
            // in, so results from before the session change are dropped.
            scope = null
            refresh()
        }
    }

    private val member: MemberInterface
        get() = MemberInterface.getInstance()

    private val context: Application
        get() = SourcingBase.getInstance().applicationContext

    /**
     * Equality is by value, which all the scope comparisons rely on.
     */
    data class ScopeModel(val accountId: String?, val environment: Int)
    internal data class StateModel(val scope: ScopeModel, val values: CommerceDefaults)
}
