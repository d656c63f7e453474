/*
 * Shows or hides a banner according to whether the current account's channel authorization is
 * rejected, driven by a flow of plugin-active flags. start() collects that flow: becoming active
 * restores the account's cached flag and forces a remote query, and going inactive clears the
 * state and hides the banner. refreshStatus gates each query on an active plugin, a present token
 * and account, a 30-second interval unless forced, and no query already running. The query runs on
 * the caller's scope with its I/O on Dispatchers.IO, and its outcome is reported through
 * publishBanner.
 */
package com.galnetra.work.aichat.auth

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AccountSession
import unnamed.AlibabaAuthUiState
import unnamed.AuthBannerUpdate
import unnamed.DplLogger
import unnamed.GatewayClient

class ChatAlibabaAuthCoordinator(
  context: Context,
  private val scope: CoroutineScope,
  private val pluginActiveFlow: Flow<Boolean>,
  private val onBannerUpdate: (AuthBannerUpdate) -> Unit
) {
  private val appContext = context.applicationContext
  private val client by lazy { GatewayClient(appContext) }

  private var pluginActive: Boolean = false
  private var lastAccountId: String? = null
  private var refreshJob: Job? = null
  private var lastRefreshTime: Long = 0L
  /**
   * Replaced as a whole rather than mutated; its summary travels with every published banner.
   */
  private var state = AlibabaAuthUiState()

  private fun formatState(state: AlibabaAuthUiState): String =
    buildString {
      append("checked=")
      append(state.checked)
      append(" authorized=")
      append(state.authorized)
      append(" loading=")
      append(state.loading)
      append(" error=")
      // Only the presence of an error is summarized, not its text.
      append(!state.errorMessage.isNullOrBlank())
    }

  private fun publishBanner(visible: Boolean, reason: String) {
    onBannerUpdate(
      AuthBannerUpdate(
        visible = visible,
        reason = reason,
        stateSummary = formatState(state),
        pluginActive = pluginActive
      )
    )
  }

  fun onCloseClicked() {
    publishBanner(false, "close_click")
  }

  fun forceRefresh() {
    refreshStatus(force = true)
  }

  private fun refreshStatus(force: Boolean = false) {
    if (!pluginActive) {
      return
    }

    val yg1 = AccountSession.instance.current()
    val preferredIdentity = yg1.accountId
    // lastAccountId starts null, so the first call with a non-null account restores the cache.
    if (lastAccountId != preferredIdentity) {
      DplLogger.logVerbose(
        LOG_TAG,
        "[AlibabaAuthBanner] account changed, restore cache accountPresent=${!preferredIdentity.isNullOrBlank()}"
      )
      restoreCache()
    }

    val accessToken = android.alibaba.member.base.MemberInterface.getInstance().accessToken
    // Checked before the interval gate, so a missing token or account hides the banner even when a
    // query would be throttled.
    if (accessToken.isNullOrBlank() || preferredIdentity.isNullOrBlank()) {
      state = AlibabaAuthUiState()
      publishBanner(false, "missing_account_or_token")
      return
    }

    val now = System.currentTimeMillis()
    // Example: last refresh at 100_000 ms and now 120_000 ms gives 20_000 < 30_000, so the call is
    // skipped unless forced. Forcing skips only this interval check, not the running-job check
    // below.
    if (!force && now - lastRefreshTime < REFRESH_INTERVAL_MS) {
      return
    }
    if (refreshJob?.isActive == true) {
      return
    }

    // Stamped before launching, so a failed query still counts toward the interval.
    lastRefreshTime = now
    // Kept so a failure falls back to the prior checked and authorized values while recording the
    // error.
    val previousState = state
    state = previousState.copy(loading = true, errorMessage = null)
    DplLogger.logVerbose(
      LOG_TAG,
      "[AlibabaAuthBanner] query start force=$force previous=${formatState(previousState)}"
    )

    refreshJob = scope.launch {
      runCatching {
        withContext(Dispatchers.IO) {
          client.queryChannelStatus()
        }
      }.onSuccess { result ->
        state = AlibabaAuthUiState(
          checked = true,
          authorized = result.bound,
          loading = false,
          errorMessage = null
        )
        DplLogger.logVerbose(
          LOG_TAG,
          "[AlibabaAuthBanner] query success authorized=${result.bound}"
        )
        // pluginActive is read again here because the plugin may have gone inactive while the
        // query ran.
        publishBanner(visible = state.isRejected && pluginActive, reason = "query_success")
      }.onFailure { error ->
        state = previousState.copy(
          loading = false,
          errorMessage = error.message
        )
        DplLogger.logError(
          LOG_TAG,
          "[AlibabaAuthBanner] query failed fallback=${formatState(state)}\n${error.stackTraceToString()}"
        )
        publishBanner(visible = state.isRejected && pluginActive, reason = "query_failure")
      }
    }
  }

  private fun restoreCache() {
    val preferredIdentity = AccountSession.instance.current().accountId
    // Recording the id stops refreshStatus from restoring again for the same account.
    lastAccountId = preferredIdentity
    // A fresh client is used to read the cached flag for this account
    val cached = GatewayClient(appContext).getStoredAuthFlag(preferredIdentity)
    // With no stored flag the state falls back to the default, unchecked one.
    state = cached?.let {
      AlibabaAuthUiState(
        checked = true,
        authorized = it,
        loading = false,
        errorMessage = null
      )
    } ?: AlibabaAuthUiState()

    DplLogger.logVerbose(
      LOG_TAG,
      "[AlibabaAuthBanner] restore cache hasCache=${cached != null} state=${formatState(state)} active=$pluginActive accountPresent=${!preferredIdentity.isNullOrBlank()}"
    )
    publishBanner(visible = state.isRejected && pluginActive, reason = "restore_cache")
  }

  fun start() {
    publishBanner(visible = false, reason = "init")

    scope.launch {
      pluginActiveFlow.collect { active ->
        if (pluginActive == active) {
          if (active) {
            refreshStatus(force = false)
          }
          return@collect
        }

        DplLogger.logVerbose(
          LOG_TAG,
          "[AlibabaAuthBanner] plugin active changed $pluginActive -> $active"
        )
        pluginActive = active
        if (active) {
          // The cached flag is shown at once, then the forced query replaces it; refreshStatus
          // will not restore again because the account id now matches.
          restoreCache()
          refreshStatus(force = true)
        } else {
          state = AlibabaAuthUiState()
          publishBanner(visible = false, reason = "plugin_inactive")
        }
      }
    }
  }

  companion object {
    private const val LOG_TAG = "AccioWork-AIChatActivity"
    private const val REFRESH_INTERVAL_MS = 30_000L
  }
}
