/*
 * Keeps the compose bar's connector accounts and account selection in step with the current owner,
 * workspace stable key, conversation context and link type, and makes sure a provider is
 * authorized before a message is sent. updateBinding builds a signature from those inputs. When
 * the signature changes, it bumps a generation counter, reloads the per-scope selection from a
 * draft or a restored selection, and starts refreshAccounts. refreshAccounts loads accounts in a
 * background task and drops results whose generation, owner or stable key no longer match.
 * Authorization requests park their context in the pending fields through startAuthorizationFlow.
 * handleAuthorizationResult then triggers a refresh whose success handler selects the new account
 * and runs the deferred callbacks. The confirming and pendingOwner guards stop a second
 * authorization from starting while one is running.
 */
package com.galnetra.work.connectors

import android.app.Activity
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.galnetra.android.app.R
import com.galnetra.work.link.LinkReason
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.auth.ConnectorAuthCoordinator
import com.galnetra.work.sdk.auth.ConnectorBoundAccount
import com.galnetra.work.sdk.auth.ConnectorSelection
import com.galnetra.work.session.AccioWorkServices
import com.galnetra.work.widget.ComposeBar
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import unnamed.AccioDPLToast
import unnamed.Analytics
import unnamed.AccountSession
import unnamed.ConnectorAccountSelection
import unnamed.ConnectorAccountSheet
import unnamed.ConnectorAccountRepository
import unnamed.DplLogger
import unnamed.isVisibleOnScreen

/**
 * onChanged runs after every push of account state, and onSelectionEdited receives the built
 * selection after user edits or an automatic pick of a newly authorized account.
 * showsConnectorEntry turns on the compose-bar entry click and the account list push. trackingPage
 * is sent with every analytics event and decides the reported pageScene.
 */
internal class ConnectorBindingController(
    private val activity: Activity,
    private val lifecycleOwner: LifecycleOwner,
    private val composeBar: ComposeBar,
    private val onChanged: () -> Unit = {},
    private val onSelectionEdited: (ConnectorSelection) -> Unit = {},
    private val showsConnectorEntry: Boolean = false,
    private val trackingPage: String = "aiChat",
) {
    private val repository = ConnectorAccountRepository(activity)
    private val selectionStore = ConnectorAccountSelection()
    private val draftStore = DraftStore(activity)
    // When non-null, the selection is stored under this scope in draftStore, and changes by other
    // writers are picked up by comparing revisions.
    private var draftScope: String? = null
    // Revision of the draft last loaded or saved here; syncDraft skips reloading when the stored
    // revision still equals it.
    private var draftFingerprint: String? = null
    // Built as "owner|draftScope-or-contextKey"; the selection is reset only when this value
    // changes, not on every binding change.
    private var scopeKey = ""
    private var linkType = RcLinkType.PC
    // Execution key from the session gateway for linkType at the last updateBinding;
    // isDraftMatching compares it with a freshly built key.
    private var linkKey = ""
    // Workspace stable key captured at binding time; most async results are discarded when the
    // live stable key differs.
    private var stableKey = ""
    private var connectorAccounts: List<ConnectorBoundAccount> = emptyList()
    // True only after a successful refresh for the current binding; reading cached accounts sets
    // it back to false, so send gating waits for fresh data.
    private var accountsLoaded = false
    // Set when the last account query failed; used to show the sheet's retry view when no usable
    // account is present.
    private var authQueryFailed = false
    private var historicalConversation = false
    // Raised when a refresh in a historical conversation drops ali1688 connect IDs, passed to the
    // sheet, and cleared by edits or explicit selections that touch ali1688.
    private var ali1688Changed = false
    private var providerFilter = ConnectorBindingPolicy(emptyList(), false)
    // Signature of the last applied binding, including the resolved providers and sourcing; a
    // different value triggers the full rebind in updateBinding.
    private var bindingSignature = ""
    private var ownerKey: String? = null
    private var agent: AgentVO? = null
    private var plugins: List<String> = emptyList()
    private var contextKey = ""
    // Incremented on every rebind and on cancelPendingWork; refresh callbacks compare it with
    // their captured value and ignore themselves on a mismatch.
    private var generation = 0
    private var loadInFlight = false
    // Set by ensureAuthorized while accounts are not yet loaded. It is invoked once from the
    // refresh's onComplete with whether that refresh succeeded, and dropped if the binding
    // signature changes.
    private var pendingAuthCallback: ((Boolean) -> Unit)? = null
    private var sellerSendJob: Job? = null
    // True from the start of an authorization request until its result arrives or it is abandoned;
    // it blocks re-entry into confirmAndAuthorize, requestProviderAuthorization and
    // ensureAuthorized.
    private var confirming = false
    // The pending fields below describe one in-flight authorization. startAuthorizationFlow fills
    // them, handleAuthorizationResult fills confirmedConnectId and authorized, and
    // resetPendingState clears them together.
    private var pendingOwner: String? = null
    private var pendingProvider: String? = null
    private var pendingTargetId: String? = null
    private var confirmedConnectId: String? = null
    // True after a successful authorization result; the next refreshAccounts treats this as
    // waiting for the new account to appear.
    private var authorized = false
    private var pendingScopeKey: String? = null
    // Connect IDs of the provider's usable accounts known before authorization, used to tell which
    // account is new; null when no account list was known.
    private var pendingConnectIds: Set<String>? = null
    private var pendingCardConfirmed: (() -> Unit)? = null
    private var pendingSellerConfirmed: (() -> Unit)? = null
    // Each entry type's exposure is tracked at most once for the life of this controller.
    private val exposedEntries = mutableSetOf<String>()
    private val sheet = ConnectorAccountSheet(
        activity,
        ::confirmAccountSelection,
        { provider, targetId -> requestProviderAuthorization(provider, targetId) },
        ::canAddAccount,
        { refreshAccounts() },
        ::track,
    )

    init {
        if (showsConnectorEntry) {
            // Only registered when the compose bar shows the connector entry; cancelPendingWork
            // removes it again.
            composeBar.setOnConnectorAccountsClick {
                trackEntryClick("accounts")
                showEntry(entrySource = "entry")
            }
        }
        // Any session state emission redraws an open sheet, so team and owner changes are
        // reflected; a stale context leaves the sheet as it is.
        lifecycleOwner.lifecycleScope.launch {
            AccioWorkRuntime.instance.sessionStateFlow.collect {
                if (isContextCurrent() && sheet.isSheetShowing()) {
                    showAccountSheet()
                }
            }
        }
        // One collector runs per link type, but only emissions for the current linkType re-run
        // updateBinding with the stored inputs. Plugin changes in that snapshot can change the
        // resolved providers and, through the signature, force a rebind.
        RcLinkType.entries.forEach { type ->
            lifecycleOwner.lifecycleScope.launch {
                AccioWorkRuntime.instance.observeLinkSnapshot(type).collect {
                    if (type == linkType && isContextCurrent()) {
                        updateBinding(
                            agent,
                            plugins,
                            contextKey,
                            linkType = linkType,
                            draftScope = draftScope,
                            historicalConversation = historicalConversation,
                        )
                    }
                }
            }
        }
    }

    // restored is the selection to use when there is no draft scope. restoredResolved false means
    // the providers to pin were not known, so all current providers are pinned. Calls with
    // unchanged inputs do nothing beyond refreshing the stored values.
    fun updateBinding(
        agent: AgentVO?,
        plugins: List<String>,
        contextKey: String,
        restored: ConnectorSelection? = null,
        linkType: RcLinkType = RcLinkType.PC,
        draftScope: String? = null,
        restoredResolved: Boolean = true,
        historicalConversation: Boolean = this.historicalConversation,
    ) {
        // The old key and signature must be read before the fields are overwritten so the
        // comparisons below can detect what changed.
        val previousKey = getBindingKey()
        val previousSignature = getBindingSignature()
        val previousOwnerKey = ownerKey
        val previousStableKey = stableKey
        this.agent = agent
        this.plugins = plugins.toList()
        this.contextKey = contextKey
        ownerKey = repository.ownerKey()
        stableKey = AccioWorkRuntime.instance.sessionStateFlow.value.space.stableKey
        this.linkType = linkType
        this.draftScope = draftScope
        this.historicalConversation = historicalConversation
        linkKey = AccioWorkServices.sessionGateway.buildExecutionKey(linkType)
        // The plugins registered on the link snapshot, or an empty list when there is no snapshot
        // yet.
        val registeredPlugins = AccioWorkRuntime.instance.observeLinkSnapshot(linkType).value
            ?.plugins
            .orEmpty()
        val resolved = ConnectorBindingPolicy.createPolicy(agent, plugins, registeredPlugins)
        // Unlike getBindingSignature, this includes the resolved providers and sourcing, so a
        // plugin change that alters providers also counts as a change.
        val signature = "$ownerKey|$contextKey|$linkType|$draftScope|$linkKey|${resolved.providers}|${resolved.sourcing}"
        // A send waiting on account loading is abandoned when owner, workspace, context, link,
        // draft, agent or historical flag change, so it is not resumed for a different
        // conversation.
        if (previousSignature != getBindingSignature()) {
            pendingAuthCallback = null
        }
        val changed = signature != bindingSignature
        if (changed) {
            authQueryFailed = false
            // The generation bump makes any running refresh ignore its result, and clearing
            // loadInFlight lets the refresh started below run at once.
            generation++
            loadInFlight = false
            bindingSignature = signature
            providerFilter = resolved
            // An in-progress confirmation and a deferred seller send survive a rebind that only
            // changes link type or draft scope; they are dropped when owner, workspace, context or
            // providers change.
            if (previousKey != getBindingKey()) {
                confirming = false
                pendingSellerConfirmed = null
                sellerSendJob?.cancel()
            }
            sheet.dismissSheet()
            // Example: owner "u1", no draft scope and contextKey "c9" give "u1|c9", so switching
            // context resets the selection while a link type change alone does not.
            val scope = "$ownerKey|${draftScope ?: contextKey}"
            if (scopeKey != scope) {
                scopeKey = scope
                ali1688Changed = false
                val draft = draftScope?.let(draftStore::loadDraft)
                draftFingerprint = draft?.revision
                // With a draft scope, the draft's selection and pinned providers win and restored
                // is ignored; without one, the restored selection is used.
                val selectedOverride = if (draftScope != null) draft?.selection else restored
                val providerOverride = when {
                    draftScope == null && !restoredResolved -> providerFilter.providers
                    else -> draft?.pinnedProviders
                }
                selectionStore.reset(selectedOverride, providerOverride)
            }
            // Cached accounts are shown immediately, but accountsLoaded stays false so
            // ensureAuthorized still waits for a confirmed refresh.
            if (!accountsLoaded || ownerKey != previousOwnerKey || stableKey != previousStableKey) {
                connectorAccounts = repository.readCachedAccounts(stableKey)
                accountsLoaded = false
            }
            refreshConnectIds()
            pushConnectorAccounts()
            // No network load is started without a signed-in owner or without any provider to
            // show.
            if (repository.ownerKey() != null && providerFilter.providers.isNotEmpty()) refreshAccounts()
        }
    }

    // Does nothing without an owner or providers. Otherwise it opens the sheet with the accounts
    // already held; the refresh redraws the open sheet when it completes.
    fun showEntry(entrySource: String = "send_required") {
        if (repository.ownerKey() == null || providerFilter.providers.isEmpty()) return
        composeBar.clearInputFocusAndHideKeyboard()
        showAccountSheet(entrySource = entrySource)
        refreshAccounts()
    }

    // ali1688 connect IDs are left out of the selection in a historical conversation until
    // accounts are loaded for the current context.
    fun buildSelection() = selectionStore.buildFromFilter(providerFilter).let { selection ->
        if (canSelectAccounts()) selection else selection.copy(ali1688ConnectIds = null)
    }

    // targetConnectorId picks the ali1688 connector to reauthorize, or null to add or reuse one.
    // onConfirmed runs once a usable ali1688 account exists or the card authorization completes.
    // Calls made while another authorization is running are ignored.
    fun confirmAndAuthorize(targetConnectorId: String?, onConfirmed: () -> Unit) {
        if (!isContextCurrent() || confirming || pendingOwner != null) return
        val owner = repository.ownerKey() ?: return
        val key = getBindingKey()
        val expectedStableKey = stableKey
        // Cleared by confirmAccountsForProvider, onAuthorizationFailed or the later authorization
        // result, depending on the path taken.
        confirming = true
        android.nirvana.core.async.TaskFactory.forActivityJob(activity) {
            loadAccountsCached(expectedStableKey)
        }.onSuccess { accounts ->
            confirmAccountsForProvider(key, owner, targetConnectorId, onConfirmed, accounts)
        }.onError { failure ->
            onAuthorizationFailed(key, owner, failure)
        }.execute()
    }

    // The repository receives a check that the live stable key still equals the one captured
    // before the background load.
    private fun loadAccountsCached(expectedStableKey: String): List<ConnectorBoundAccount>? =
        repository.refreshAccounts(expectedStableKey) { isStableKeyMatch(expectedStableKey) }

    private fun isStableKeyMatch(expectedStableKey: String): Boolean {
        val runtimeValue = AccioWorkRuntime.instance.sessionStateFlow.value
        return runtimeValue.space.stableKey == expectedStableKey
    }

    // Returns true when the send may go ahead now. false means this method took over by showing a
    // toast, the sheet or an authorization, or by waiting for accounts, and onAuthorized runs
    // later only when that flow completes for the same context.
    fun ensureAuthorized(onAuthorized: () -> Unit): Boolean {
        // Historical conversations, and agents that need no provider, are never blocked.
        if (historicalConversation) return true
        val required = ConnectorBindingPolicy.resolveProvider(agent) ?: return true
        if (!isContextCurrent() || !isDraftMatching()) {
            AccioDPLToast.showText(activity, activity.getString(R.string.work_loading))
            return false
        }
        if (confirming || pendingOwner != null || pendingAuthCallback != null) return false
        if (sellerSendJob?.isActive == true) return false
        // The parked callback re-enters this method through onAuthorizationConfirmed once accounts
        // are loaded, so the usable-account check runs on fresh data.
        if (!accountsLoaded) {
            pendingAuthCallback = { authorized -> onAuthorizationConfirmed(onAuthorized, authorized) }
            refreshAccounts()
            return false
        }
        val accounts = connectorAccounts.filter { it.provider == required }
        if (accounts.any { it.usable }) return true
        composeBar.clearInputFocusAndHideKeyboard()
        AccioDPLToast.showText(activity, activity.getString(R.string.work_binding_required_to_send))
        // Key, link type and device ID are captured so the deferred send can check that nothing
        // changed before it fires.
        val capturedKey = getBindingKey()
        val capturedLinkType = linkType
        val capturedDeviceId = AccioWorkRuntime.instance.deviceState.value?.deviceId
        val afterSellerAuthorization = {
            sendAfterLinkCheck(capturedLinkType, onAuthorized, capturedKey, capturedDeviceId)
        }
        // Here every account of the required provider is unusable. With several, the user picks
        // one in the sheet. With one, it is reauthorized directly. With none, a null target makes
        // requestProviderAuthorization add a new account if canAddAccount allows it.
        if (accounts.size > 1) {
            showAccountSheet({ provider, targetId ->
                onSellerChosen(afterSellerAuthorization, required, provider, targetId)
            }, "seller_send")
            refreshAccounts()
        } else requestProviderAuthorization(required, accounts.firstOrNull()?.connectorId, afterSellerAuthorization)
        return false
    }

    // providerId is a connector ID of an ali1688 account, or null when any usable ali1688 account
    // is acceptable.
    private fun confirmAccountsForProvider(
        key: String,
        owner: String,
        providerId: String?,
        afterAuthorization: () -> Unit,
        loadedAccounts: List<ConnectorBoundAccount>?,
    ) {
        // The confirmation is abandoned when the binding key, owner or activity state changed
        // during the load.
        if (!isBindingValid(key, owner)) return
        val accounts = loadedAccounts.orEmpty()
        // No target and an already usable ali1688 account means nothing needs authorizing, so the
        // caller continues right away.
        if (providerId == null && accounts.any { it.provider == "ali1688" && it.usable }) {
            confirming = false
            refreshAccounts()
            afterAuthorization()
            return
        }
        // Without a target, adding must be allowed by isProviderAuthorizable. With a target, that
        // connector must already exist among the loaded ali1688 accounts.
        val authorizable = if (providerId == null) isProviderAuthorizable("ali1688", accounts)
        else accounts.any { it.provider == "ali1688" && it.connectorId == providerId }
        if (authorizable) {
            // confirming stays true here; handleAuthorizationResult clears it when the
            // authorization returns.
            startAuthorizationFlow(
                provider = "ali1688",
                targetConnectorId = providerId,
                owner = owner,
                capturedKey = key,
                cardAccounts = accounts,
                onCardConfirmed = afterAuthorization,
            )
            return
        }
        confirming = false
        AccioDPLToast.showText(
            activity,
            activity.getString(if (providerId == null) R.string.work_binding_add_unavailable else R.string.work_binding_target_unavailable),
        )
    }

    // Ignored unless the page is resumed. On success it re-runs ensureAuthorized, which can now
    // decide from loaded accounts, and sends immediately when that returns true.
    private fun onAuthorizationConfirmed(afterAuthorization: () -> Unit, authorized: Boolean) {
        if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        if (!authorized)
            AccioDPLToast.showText(activity, activity.getString(R.string.work_binding_status_unconfirmed))
        else if (ensureAuthorized(afterAuthorization)) afterAuthorization()
    }

    // A failure for a binding that has since changed is dropped silently, because the rebind
    // already reset confirming.
    private fun onAuthorizationFailed(key: String, owner: String, failure: Exception) {
        if (isBindingValid(key, owner)) {
            confirming = false
            AccioDPLToast.showText(activity, activity.getString(R.string.work_binding_status_unconfirmed))
        }
    }

    private fun sendAfterLinkCheck(
        linkType: RcLinkType,
        afterAuthorization: () -> Unit,
        capturedKey: String,
        capturedDeviceId: Long?,
    ) {
        // The send fires only if the binding key, context and, for PC links, device ID still match
        // the captured values.
        resumeSellerSend(linkType, afterAuthorization) {
            isSellerSendValid(capturedKey, linkType, capturedDeviceId)
        }
    }

    // The sheet calls this with a provider and optional connector. It only starts when the
    // provider is in the current filter and needsTargetAuthorization says there is something to
    // authorize. onSellerConfirmed runs after the new account is confirmed by a refresh.
    fun requestProviderAuthorization(
        provider: String = "ali1688",
        targetConnectorId: String? = null,
        onSellerConfirmed: (() -> Unit)? = null,
    ) {
        if (!isContextCurrent() || confirming || pendingOwner != null) return
        if (provider !in providerFilter.providers || !needsTargetAuthorization(provider, targetConnectorId)) return
        val owner = repository.ownerKey() ?: return
        val key = getBindingKey()
        confirming = true
        startAuthorizationFlow(provider, targetConnectorId, owner, key, onSellerConfirmed = onSellerConfirmed)
    }

    // The device ID comparison applies only to PC links; other link types only need the binding
    // key and context to match.
    private fun isSellerSendValid(capturedKey: String, linkType: RcLinkType, capturedDeviceId: Long?) =
        getBindingKey() == capturedKey && isContextCurrent() &&
            (linkType != RcLinkType.PC ||
                AccioWorkRuntime.instance.deviceState.value?.deviceId == capturedDeviceId)

    // Choosing a provider other than the required one authorizes it but does not continue the
    // pending send.
    private fun onSellerChosen(
        afterAuthorization: () -> Unit,
        required: String,
        provider: String,
        targetId: String?,
    ) = requestProviderAuthorization(
        provider,
        targetId,
        afterAuthorization.takeIf { provider == required },
    )

    // True only when adding is allowed and no account of that provider exists at all, usable or
    // not.
    fun isProviderUnbound(provider: String) =
        canAddAccount(provider) && connectorAccounts.none { it.provider == provider }

    // Requires loaded accounts for the current context, so stale cached data never offers adding.
    private fun canAddAccount(provider: String) =
        isContextCurrent() && accountsLoaded && provider in providerFilter.providers &&
            isProviderAuthorizable(provider, connectorAccounts)

    // Example: a click on the accounts entry sends connector_entry_clk with code 2101, the
    // tracking params and entryType "accounts", plus provider when one is given.
    fun trackEntryClick(entryType: String, provider: String? = null) {
        track(
            "connector_entry_clk",
            2101,
            buildTrackingParams() + mapOf("entryType" to entryType) +
                provider?.let { mapOf("provider" to it) }.orEmpty(),
        )
    }

    // Exposures are only tracked while the page is resumed and the sheet is closed. The bind_store
    // entry is reported only when the agent's required provider is unbound and addable.
    fun showBindStoreEntry(bindStore: View?, allowed: Boolean) {
        if (!allowed || sheet.isSheetShowing() || !lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
            return
        if (showsConnectorEntry) trackEntryExposure("accounts", composeBar.getConnectorEntryForTracking())
        val provider = getAuthorizableProvider()
        if (provider != null) trackEntryExposure("bind_store", bindStore, provider)
    }

    // True when alibaba is offered and connected but the built selection has no connect ID for it.
    fun isAlibabaSelectionRequired() = "alibaba" in providerFilter.providers &&
        buildSelection().connectId == null && "alibaba" in selectionStore.connectedProviders()

    private fun getAuthorizableProvider() =
        ConnectorBindingPolicy.resolveProvider(agent)?.takeIf(::isProviderUnbound)

    fun getDraftLabel() = draftScope?.let(draftStore::exportHandoff)

    // Identifies owner, workspace, context and provider set; pending confirmations and seller
    // sends stay valid only while it holds.
    private fun getBindingKey() = "$ownerKey|$stableKey|$contextKey|${providerFilter.providers}"

    // Used only to decide whether a parked pendingAuthCallback should be dropped.
    private fun getBindingSignature(): String =
        "$ownerKey|$stableKey|$contextKey|$linkType|$draftScope|$linkKey|" +
            "${agent?.id}|${ConnectorBindingPolicy.resolveProvider(agent)}|$historicalConversation"

    // pageScene is "home" only for the "accio_work_home" tracking page; counts include only
    // accounts of the current providers.
    private fun buildTrackingParams(): Map<String, String> {
        return mapOf(
            "pageScene" to if (trackingPage == "accio_work_home") "home" else "chat",
            "rcLinkType" to linkType.name,
            "agentId" to (agent?.id ?: ""),
            "providerList" to providerFilter.providers.joinToString("|"),
            "accountCount" to connectorAccounts.count { it.provider in providerFilter.providers }.toString(),
            "usableCount" to connectorAccounts.count { it.provider in providerFilter.providers && it.usable }.toString(),
            "selectedCount" to connectorAccounts.count {
                // ali1688 accounts count as selected only when account selection is currently
                // allowed, matching buildSelection.
                it.provider in providerFilter.providers && it.usable &&
                    (it.provider != "ali1688" || canSelectAccounts()) && selectionStore.isSelected(it)
            }.toString(),
        )
    }

    // With a target, authorization is needed only if that connector exists for the provider and is
    // unusable. Without a target, it depends on whether adding is allowed.
    private fun needsTargetAuthorization(provider: String, targetConnectorId: String?) =
        targetConnectorId?.let { targetId ->
            connectorAccounts.any { it.provider == provider && it.connectorId == targetId && !it.usable }
        } ?: canAddAccount(provider)

    // Equivalent to not historical, or loaded and current; && binds tighter than ||.
    private fun canSelectAccounts() = !historicalConversation || accountsLoaded && isContextCurrent()

    // Analytics failures are logged by exception class name only and never reach the caller.
    private fun track(event: String, code: Int, props: Map<String, String>) {
        try {
            Analytics.track(":::accio_input.$event", code, trackingPage, props)
        } catch (throwable: Throwable) {
            DplLogger.logError("ConnectorBinding", "Tracking failed: ${throwable::class.java.simpleName}")
        }
    }

    private fun trackEntryExposure(entryType: String, view: View?, provider: String? = null) {
        // exposedEntries.add records the type only once the view is visible, so an exposure hidden
        // earlier can still be tracked later.
        if (entryType in exposedEntries || view == null || !view.isVisibleOnScreen() || !exposedEntries.add(entryType)) return
        track(
            "connector_entry_exp",
            2201,
            buildTrackingParams() + mapOf("entryType" to entryType) + provider?.let { mapOf("provider" to it) }.orEmpty(),
        )
    }

    // Leaves confirming and pendingAuthCallback untouched; callers clear those separately.
    private fun resetPendingState() {
        pendingOwner = null
        pendingProvider = null
        pendingTargetId = null
        confirmedConnectId = null
        authorized = false
        pendingScopeKey = null
        pendingConnectIds = null
        pendingCardConfirmed = null
        pendingSellerConfirmed = null
    }

    // Edits are ignored when no provider changed or when the context or draft no longer match the
    // binding.
    private fun confirmAccountSelection(edits: ConnectorAccountSelection, changedProviders: Set<String>) {
        changedProviders.ifEmpty { null }?.takeIf {
            isContextCurrent() && isDraftMatching()
        }?.let {
            // The latest draft revision is loaded first so the edits are applied on top of it
            // rather than over older state.
            syncDraft()
            val applied = selectionStore.applyEdits(edits, changedProviders, connectorAccounts, providerFilter)
            if (applied.isNotEmpty()) {
                if ("ali1688" in applied) ali1688Changed = false
                saveDraftKey()
                onSelectionEdited(buildSelection())
                pushConnectorAccounts()
            }
        }
    }

    // Checks the captured binding key, live owner and that the page and activity are still alive.
    private fun isBindingValid(capturedKey: String, owner: String?) =
        getBindingKey() == capturedKey && isContextCurrent() && repository.ownerKey() == owner &&
            lifecycleOwner.lifecycle.currentState != Lifecycle.State.DESTROYED &&
            !activity.isFinishing && !activity.isDestroyed

    // Like isBindingValid but tied to the generation counter, which every rebind or cancel
    // increments.
    private fun isSessionCurrent(captured: Int, owner: String?) =
        generation == captured && repository.ownerKey() == owner && isContextCurrent() &&
            lifecycleOwner.lifecycle.currentState != Lifecycle.State.DESTROYED &&
            !activity.isFinishing && !activity.isDestroyed

    // The generation bump makes running refresh callbacks ignore themselves, and the entry click
    // is detached.
    fun cancelPendingWork() {
        generation++
        pendingAuthCallback = null
        sellerSendJob?.cancel()
        resetPendingState()
        sheet.dismissSheet()
        composeBar.setOnConnectorAccountsClick(null)
    }

    // Both the owner and the workspace stable key must still equal the values captured at binding
    // time.
    private fun isContextCurrent() = ownerKey != null && ownerKey == repository.ownerKey() &&
        stableKey == AccioWorkRuntime.instance.sessionStateFlow.value.space.stableKey

    // When a draft scope exists, it must equal the connector key for the current link type, so
    // drafts of another link type are not written.
    fun isDraftMatching() = ownerKey != null && ownerKey == repository.ownerKey() &&
        linkKey == AccioWorkServices.sessionGateway.buildExecutionKey(linkType) &&
        (draftScope == null || draftScope == DraftStore.buildConnectorKey(linkType))

    // Example: in a historical conversation with loaded accounts, ali1688 IDs {a, b} shrinking to
    // {a} after refresh raise ali1688Changed; growth never clears it.
    private fun refreshConnectIds() {
        val previousIds = selectionStore.current().ali1688ConnectIds.orEmpty()
        selectionStore.refresh(connectorAccounts, providerFilter, accountsLoaded && isContextCurrent())
        if (historicalConversation && accountsLoaded && isContextCurrent() &&
            previousIds.size > selectionStore.current().ali1688ConnectIds.orEmpty().size
        ) ali1688Changed = true
    }

    fun refreshAccounts() {
        // An owner switch rebuilds the binding instead of loading, with the draft scope rebuilt
        // for the current link type; updateBinding starts its own refresh when there is an owner
        // and providers.
        if (ownerKey != repository.ownerKey()) {
            resetPendingState()
            updateBinding(
                agent,
                plugins,
                contextKey,
                linkType = linkType,
                draftScope = draftScope?.let { DraftStore.buildConnectorKey(linkType) },
                historicalConversation = historicalConversation,
            )
            return
        }
        val owner = repository.ownerKey() ?: run {
            connectorAccounts = emptyList()
            pushConnectorAccounts()
            return
        }
        syncDraft()
        // Authorization state is captured before the load so a result arriving mid-load is handled
        // by a later refresh.
        val waitingCardAuth = authorized
        val targetConnectorId = confirmedConnectId
        // Returns when a load is already running, or when there are no providers and no authorized
        // card flow is waiting.
        if (!waitingCardAuth && providerFilter.providers.isEmpty() || loadInFlight) return
        val captured = generation
        val expectedStableKey = stableKey
        var authorizedAfterRefresh = false
        var deferredAfterSellerRefresh: (() -> Unit)? = null
        loadInFlight = true
        android.nirvana.core.async.TaskFactory.forActivityJob(activity) {
            loadCachedAccounts(expectedStableKey)
        }.onSuccess { accountList ->
            if (!isSessionCurrent(captured, owner)) return@onSuccess
            connectorAccounts = accountList.orEmpty()
            accountsLoaded = true
            authQueryFailed = false
            sheet.hideRetryView()
            // Reported to pendingAuthCallback so the parked send knows whether the accounts were
            // confirmed.
            authorizedAfterRefresh = true
            val beforeRefresh = selectionStore.current()
            refreshConnectIds()
            // The draft is saved only when the refresh actually altered the selection.
            if (beforeRefresh != selectionStore.current()) saveDraftKey()
            val provider = pendingProvider
            if (waitingCardAuth && provider != null) {
                val candidates = connectorAccounts.filter { it.provider == provider && it.usable }
                val afterAuthorization = pendingSellerConfirmed
                // The connector ID confirmed by the authorization wins over the requested target.
                // Without either, the new account is the first usable one not seen before.
                // Example: known {x} and usable x, y pick y. When the prior set was unknown, no
                // account is picked.
                val target = targetConnectorId ?: pendingTargetId
                val filtered = pendingConnectIds?.let { existing ->
                    candidates.filterNot { it.connectId in existing }
                }.orEmpty()
                val newAccount = if (target != null) {
                    candidates.firstOrNull { it.connectorId == target }
                } else {
                    filtered.firstOrNull()
                }
                if (newAccount != null) {
                    // The new account is selected only if the scope is unchanged, a card flow's
                    // provider is still offered, and the account is new or is the targeted
                    // connector.
                    if (pendingScopeKey == scopeKey && (pendingCardConfirmed == null || provider in providerFilter.providers) &&
                        (newAccount.connectId !in pendingConnectIds.orEmpty() || newAccount.connectorId == pendingTargetId)) {
                        selectionStore.select(listOf(newAccount), providerFilter)
                        if (provider == "ali1688") ali1688Changed = false
                        saveDraftKey()
                        onSelectionEdited(buildSelection())
                    }
                    // The card callback runs even when the selection was skipped; the seller
                    // callback waits until onComplete, after pendingAuthCallback.
                    pendingCardConfirmed?.invoke()
                    deferredAfterSellerRefresh = afterAuthorization
                } else if ((pendingCardConfirmed != null || afterAuthorization != null) && pendingScopeKey == scopeKey &&
                    pendingAuthCallback == null && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    AccioDPLToast.showText(activity, activity.getString(R.string.work_binding_status_unconfirmed))
                }
            }
            pushConnectorAccounts()
            if (sheet.isSheetShowing()) showAccountSheet()
        }.onError { failure ->
            if (!isSessionCurrent(captured, owner)) return@onError
            DplLogger.logError("ConnectorBinding", "Authorization query failed: ${failure::class.java.simpleName}")
            authQueryFailed = true
            // The retry view replaces the list only when no usable account of the current
            // providers is held.
            if (sheet.isSheetShowing() && connectorAccounts.none { it.usable && it.provider in providerFilter.providers }) {
                sheet.showRetryView()
            }
            if (pendingAuthCallback == null && pendingScopeKey == scopeKey &&
                (pendingCardConfirmed != null || waitingCardAuth && pendingSellerConfirmed != null) &&
                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) {
                AccioDPLToast.showText(activity, activity.getString(R.string.work_binding_status_unconfirmed))
            }
        }.onComplete {
            if (!isSessionCurrent(captured, owner)) return@onComplete
            loadInFlight = false
            // A refresh that saw the authorized state ends the pending flow. If authorization
            // completed during this load, another refresh runs because this one started too early
            // to see the new account.
            if (waitingCardAuth) resetPendingState()
            else if (authorized) refreshAccounts()
            // The callback is cleared before it is invoked so a re-entrant ensureAuthorized can
            // park a new one.
            val callback = pendingAuthCallback
            pendingAuthCallback = null
            callback?.invoke(authorizedAfterRefresh)
            deferredAfterSellerRefresh?.invoke()
        }.execute()
    }

    private fun loadCachedAccounts(expectedStableKey: String): List<ConnectorBoundAccount>? =
        repository.refreshAccounts(expectedStableKey) {
            AccioWorkRuntime.instance.sessionStateFlow.value.space.stableKey == expectedStableKey
        }

    // The bar gets the providers that have any account, or none when the context is stale, and
    // only usable accounts that are in the current selection. onChanged runs even when the bar is
    // not updated.
    private fun pushConnectorAccounts() {
        if (showsConnectorEntry) {
            val providers = if (isContextCurrent()) {
                providerFilter.providers.filter { provider ->
                    connectorAccounts.any { it.provider == provider }
                }
            } else {
                emptyList()
            }
            val selection = buildSelection()
            composeBar.setConnectorAccounts(
                connectorAccounts.filter {
                    it.usable && (it.connectId == selection.connectId || it.connectId in selection.ali1688ConnectIds.orEmpty())
                },
                providers,
            )
        }
        onChanged()
    }

    private fun showAccountSheet(
        onAuthorize: ((String, String?) -> Unit)? = null,
        entrySource: String = "send_required",
    ) {
        // The verbose log is written only when alibaba is among the providers.
        if ("alibaba" in providerFilter.providers) {
            val runtime = AccioWorkRuntime.instance.sessionStateFlow.value
            val alibaba = connectorAccounts.filter { it.provider == "alibaba" }
            val teams = runtime.teams
            DplLogger.logVerbose(
                "ConnectorBinding",
                "event=alibaba_accounts_sheet link=$linkType accountsConfirmed=$accountsLoaded " +
                    "usableAccounts=${alibaba.count { it.usable }} selectionRequired=${isAlibabaSelectionRequired()} " +
                    "catalogLoaded=${runtime.catalogLoaded} bindingContextMatches=${isContextCurrent()} " +
                    "ownerMatches=${runtime.accountId != null && runtime.accountId == AccountSession.instance.current().accountId} " +
                    "teamCount=${teams.size} trialTeamCount=${teams.count { it.planId == "703" }} " +
                    "canAdd=${canAddAccount("alibaba")}",
            )
        }
        // onAuthorize overrides the sheet's own authorize handling when given; ensureAuthorized
        // uses it to route the choice through onSellerChosen.
        sheet.showSheet(
            connectorAccounts,
            providerFilter,
            selectionStore,
            onAuthorize,
            canSelectAccounts(),
            ali1688Changed,
            buildTrackingParams() + mapOf("entrySource" to entrySource),
        )
        if (authQueryFailed && connectorAccounts.none { it.usable && it.provider in providerFilter.providers }) {
            sheet.showRetryView()
        }
    }

    // Stores the request context in the pending fields before starting authorization so the result
    // and the later refresh can match against it. Callers must have set confirming.
    private fun startAuthorizationFlow(
        provider: String,
        targetConnectorId: String?,
        owner: String,
        capturedKey: String,
        cardAccounts: List<ConnectorBoundAccount>? = null,
        onCardConfirmed: (() -> Unit)? = null,
        onSellerConfirmed: (() -> Unit)? = null,
    ) {
        val expectedStableKey = stableKey
        pendingOwner = owner
        pendingProvider = provider
        pendingTargetId = targetConnectorId
        pendingScopeKey = scopeKey
        pendingCardConfirmed = onCardConfirmed
        pendingSellerConfirmed = onSellerConfirmed
        // Accounts passed by the card flow take priority; otherwise cached accounts are used only
        // once they are loaded, and pendingConnectIds stays null when neither is known.
        val knownAccounts = cardAccounts ?: connectorAccounts.takeIf { accountsLoaded }
        pendingConnectIds = knownAccounts?.filter { it.provider == provider && it.usable }?.map { it.connectId }?.toSet()
        // True only when adding a new ali1688 account while one already exists; it is passed on to
        // ConnectorAuthCoordinator.authorize.
        val allowAddAnother = provider == "ali1688" && targetConnectorId == null &&
            (knownAccounts ?: connectorAccounts).any { it.provider == provider }
        ConnectorAuthCoordinator.authorize(
            activity,
            provider,
            targetConnectorId,
            activity.getString(R.string.work_binding_provider_1688),
            allowAddAnother,
            canPresent = { isAuthorizationResultCurrent(capturedKey, owner) },
        ) { result ->
            handleAuthorizationResult(
                owner,
                expectedStableKey,
                provider,
                onCardConfirmed,
                capturedKey,
                targetConnectorId,
                result,
            )
        }
    }

    private fun isAuthorizationResultCurrent(capturedKey: String, owner: String) =
        isBindingValid(capturedKey, owner) && pendingOwner == owner

    private fun handleAuthorizationResult(
        owner: String,
        expectedStableKey: String,
        provider: String,
        onCardConfirmed: (() -> Unit)?,
        capturedKey: String,
        targetConnectorId: String?,
        result: ConnectorAuthCoordinator.AuthorizationResult,
    ) {
        // Cleared first on every path, so a stale result still unblocks new requests.
        confirming = false
        // A changed owner, a dead page or a different workspace discards the result along with the
        // pending state.
        if (pendingOwner != owner || repository.ownerKey() != owner ||
            lifecycleOwner.lifecycle.currentState == Lifecycle.State.DESTROYED ||
            activity.isFinishing || activity.isDestroyed ||
            AccioWorkRuntime.instance.sessionStateFlow.value.space.stableKey != expectedStableKey
        ) {
            resetPendingState()
        } else {
            when (result) {
                is ConnectorAuthCoordinator.AuthorizationResult.Success -> {
                    // A returned connector ID is kept only when no target was requested or it
                    // equals the target. Example: target "c1" and result "c2" leave authorized
                    // false, so the pending state is reset.
                    confirmedConnectId = result.connectorId?.takeIf {
                        targetConnectorId == null || it == targetConnectorId
                    }
                    // A success without a connector ID still counts as authorized; the refresh
                    // then looks for a new account instead of a specific one.
                    authorized = confirmedConnectId != null || result.connectorId == null
                    if (authorized) {
                        // The success toast is shown only if the scope did not change, and
                        // connected authorizations are refreshed only for flows without a card
                        // callback.
                        if (pendingScopeKey == scopeKey) showAuthSuccess(activity, provider)
                        if (onCardConfirmed == null) AccioWorkServices.linkCoordinator.refreshConnectedAuthorizations(provider)
                    }
                }
                is ConnectorAuthCoordinator.AuthorizationResult.Failed -> if (isBindingValid(capturedKey, owner))
                    AccioDPLToast.showText(activity, result.message)
                is ConnectorAuthCoordinator.AuthorizationResult.Canceled -> Unit
            }
            if (!authorized) resetPendingState()
            // The refresh runs for every outcome, so a cancel or failure still updates the
            // accounts.
            refreshAccounts()
        }
    }

    // Reloads only when the stored revision differs from the last one seen; a deleted draft resets
    // to an empty selection with no pinned providers.
    fun syncDraft() {
        val scope = draftScope ?: return
        val draft = draftStore.loadDraft(scope)
        if (draft?.revision == draftFingerprint) return
        draftFingerprint = draft?.revision
        selectionStore.reset(draft?.selection, draft?.pinnedProviders)
        refreshConnectIds()
        pushConnectorAccounts()
        if (sheet.isSheetShowing()) showAccountSheet()
    }

    // Replaces the whole selection from outside and clears ali1688Changed before recomputing
    // connect IDs and redrawing.
    fun applySelection(value: ConnectorSelection?) {
        selectionStore.reset(value)
        ali1688Changed = false
        refreshConnectIds()
        pushConnectorAccounts()
        if (sheet.isSheetShowing()) showAccountSheet()
    }

    // Waits up to 60 seconds for the page to resume and the link's websocket to be ready. null
    // means abandoned or timed out, false means the websocket could not be readied, and true
    // sends.
    private fun resumeSellerSend(
        type: RcLinkType,
        send: () -> Unit,
        isCurrent: () -> Boolean,
    ) {
        sellerSendJob = lifecycleOwner.lifecycleScope.launch {
            val result = withTimeoutOrNull(60_000L) {
                lifecycleOwner.lifecycle.awaitPageResumed()
                if (!isCurrent() || activity.isFinishing) return@withTimeoutOrNull null
                AccioWorkServices.linkCoordinator.ensureWsReady(type, LinkReason.ASK)
                    .getOrNull() ?: return@withTimeoutOrNull false
                if (!isCurrent()) return@withTimeoutOrNull null
                true
            }
            // The job is cleared before the final checks so ensureAuthorized no longer treats a
            // send as running.
            sellerSendJob = null
            // A stale context, a finishing activity or a page that is not resumed ends silently. A
            // timeout in a still-current context falls through to the connection-failed toast.
            if (!isCurrent() || activity.isFinishing ||
                lifecycleOwner.lifecycle.currentState != Lifecycle.State.RESUMED
            ) return@launch
            if (result == true) send()
            else AccioDPLToast.showText(
                activity,
                activity.getString(R.string.work_binding_connection_failed),
            )
        }
    }

    // The saved revision is remembered so syncDraft does not reload this controller's own write.
    private fun saveDraftKey() {
        val scope = draftScope
        if (isDraftMatching() && scope != null)
            draftFingerprint = draftStore.saveDraft(scope, selectionStore).revision
    }

    companion object {
        /**
         * Runs an ali1688 authorization without a controller. Owner and stable key are captured up
         * front, and every callback checks them with isCurrent before touching the UI.
         */
        fun authorize1688FromLink(activity: Activity) {
            val repository = ConnectorAccountRepository(activity)
            val owner = repository.ownerKey()
            val space = AccioWorkRuntime.instance.sessionStateFlow.value.space.stableKey

            fun isCurrent() = !activity.isDestroyed && !activity.isFinishing &&
                repository.ownerKey() == owner &&
                AccioWorkRuntime.instance.sessionStateFlow.value.space.stableKey == space

            android.nirvana.core.async.TaskFactory.forActivityJob(activity) {
                repository.refreshAccounts(space) { AccioWorkRuntime.instance.sessionStateFlow.value.space.stableKey == space }
            }.onSuccess { accounts ->
                if (!isCurrent()) return@onSuccess
                val loaded = accounts.orEmpty()
                if (!isProviderAuthorizable("ali1688", loaded)) {
                    AccioDPLToast.showText(activity, activity.getString(R.string.work_binding_add_unavailable))
                    return@onSuccess
                }
                ConnectorAuthCoordinator.authorize(
                    activity,
                    "ali1688",
                    requiresIsolatedSession = loaded.any { it.provider == "ali1688" },
                    canPresent = ::isCurrent,
                ) { result ->
                    if (!isCurrent()) return@authorize
                    when (result) {
                        is ConnectorAuthCoordinator.AuthorizationResult.Success -> {
                            showAuthSuccess(activity, "ali1688")
                            AccioWorkServices.linkCoordinator.refreshConnectedAuthorizations("ali1688")
                        }
                        is ConnectorAuthCoordinator.AuthorizationResult.Failed -> AccioDPLToast.showText(activity, result.message)
                        is ConnectorAuthCoordinator.AuthorizationResult.Canceled -> Unit
                    }
                }
            }.onError {
                if (isCurrent())
                    AccioDPLToast.showText(activity, activity.getString(R.string.work_binding_status_unconfirmed))
            }.execute()
        }

        /**
         * No accounts of the provider means adding is always allowed. Otherwise the session
         * account must match the current account. For alibaba, some team must have a planId other
         * than "703". For ali1688, there must be teams and an account supporting multiple
         * accounts. Any other provider returns false.
         */
        private fun isProviderAuthorizable(
            provider: String,
            availableAccounts: List<ConnectorBoundAccount>,
        ): Boolean {
            val accounts = availableAccounts.filter { it.provider == provider }
            if (accounts.isEmpty()) return true
            val runtime = AccioWorkRuntime.instance.sessionStateFlow.value
            val ownerMatches = runtime.accountId != null && runtime.accountId == AccountSession.instance.current().accountId
            if (!ownerMatches) return false
            if (provider == "alibaba") return runtime.teams.any { it.planId != "703" }
            if (provider != "ali1688" || runtime.teams.isEmpty() || accounts.isEmpty()) return false
            return accounts.any { it.supportsMultiAccount }
        }

        fun showAuthSuccess(activity: Activity, provider: String) {
            // Every provider other than ali1688 uses the alibaba brand name.
            val brandNameRes = if (provider == "ali1688") R.string.work_binding_provider_1688 else R.string.work_binding_provider_alibaba
            val brandName = activity.getString(brandNameRes)
            AccioDPLToast.showText(activity, activity.getString(R.string.work_connector_auth_success, brandName))
        }
    }
}
