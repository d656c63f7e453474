/*
 * Shows and edits the signed-in account's currency and delivery-country preferences in two
 * settings rows backed by the member service. refreshAccount resets all state when the account
 * changes and shows cached or regional values at once. It then fetches the stored preferences, and
 * device-resolved defaults fill any gaps when they are not configured. Tapping a row opens a
 * bottom-sheet picker whose choice goes through savePreference to the service. The loading and
 * saving flags, requestSeq and currentSnapshot are shared by every async callback, and each
 * service or task callback checks isRequestActive first so that late results are dropped.
 */
package com.galnetra.android.home.settings.commerce

import android.alibaba.member.base.CommercePreferencesCallback
import android.alibaba.member.base.MemberInterface
import android.nirvana.core.async.TaskFactory
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.galnetra.android.app.R
import com.alibaba.intl.android.picture.widget.LoadableImageView
import com.google.android.material.bottomsheet.BottomSheetDialog
import unnamed.AccountPreferences
import unnamed.CommerceTracker

/**
 * The constructor reads fragment.viewLifecycleOwner, so an instance can only be built while the
 * fragment's view exists.
 */
internal class CommerceSettings(
    private val fragment: Fragment,
    view: View,
) {
    /**
     * Selects which row, which snapshot property and which option list a picker or save works on.
     */
    private enum class Field {
        CURRENCY,
        COUNTRY,
    }

    private val memberService = MemberInterface.getInstance()
    /**
     * The view's lifecycle, not the fragment's, so results are dropped once the view is destroyed
     * even if the fragment lives on.
     */
    private val lifecycle = fragment.viewLifecycleOwner.lifecycle
    private val currencyRow = view.findViewById<View>(R.id.ll_currency)
    private val countryRow = view.findViewById<View>(R.id.ll_deliver_to)
    private val currencyDivider = view.findViewById<View>(R.id.divider_currency)
    private val countryDivider = view.findViewById<View>(R.id.divider_deliver_to)
    private val currencyValue = view.findViewById<TextView>(R.id.tv_currency_value)
    private val deliverToValue = view.findViewById<TextView>(R.id.tv_deliver_to_value)
    private val flagView = view.findViewById<LoadableImageView>(R.id.iv_deliver_to_flag)

    /**
     * Account the current state belongs to; compared with getAccountId to detect a switch, which
     * forces a full reset in refreshAccount.
     */
    private var accountId: String? = null

    // Bumped for every new request; results that carry an older value are ignored.
    private var requestSeq = 0L
    /**
     * loading stays true from the start of a fetch until applySnapshot or an error clears it;
     * saving stays true until the save callback; either one makes refreshAccount return early.
     */
    private var loading = false
    private var saving = false
    /**
     * Null means the stored preferences are unknown, which makes savePreference refuse to write
     * and request a refresh instead.
     */
    private var currentSnapshot: AccountPreferences? = null
    private var pickerSheet: BottomSheetDialog? = null
    /**
     * Per-account defaults, set only after an unconfigured snapshot was resolved with IP country
     * allowed; once set, later unconfigured snapshots skip resolution.
     */
    private var defaultValues: CommerceDefaults? = null

    /**
     * Rows start hidden; both clicks go through openPicker so account and login checks run before
     * any sheet opens.
     */
    init {
        hideRows()
        currencyRow.setOnClickListener { openPicker(Field.CURRENCY) }
        countryRow.setOnClickListener { openPicker(Field.COUNTRY) }
    }

    fun refreshAccount() {
        val currentAccountId = getAccountId()
        // Bumping requestSeq here turns every pending callback for the old account stale, and
        // clearing loading and saving lets the fetch below start even if old requests never
        // return.
        if (accountId != currentAccountId) {
            dismissPicker()
            accountId = currentAccountId
            requestSeq++
            loading = false
            saving = false
            currentSnapshot = null
            defaultValues = null
            showValues(null, null)
            setRowsEnabled(true)
        }
        // With the same account and a fetch still pending, the call stops here and leaves the
        // shown values untouched.
        if (loading || saving || currentAccountId == null) return

        // A cached snapshot for another account is ignored, so regional defaults are shown rather
        // than someone else's values.
        val cached = memberService.getCachedCommercePreferences()
            ?.takeIf { it.accountId == currentAccountId }
        val fallback = defaultValues ?: CommerceDefaults.defaultForRegion()
        showValues(
            currency = cached?.currency ?: fallback.currency,
            country = cached?.deliverTo ?: fallback.country,
        )

        loading = true
        val seq = ++requestSeq
        // Without configured cache or defaults, defaults are resolved without IP country first,
        // then fetched; both steps share seq, so a newer request cancels the whole chain.
        if ((cached == null || !cached.isConfigured()) && defaultValues == null) {
            resolveValues(seq, allowIpCountry = false) { values ->
                showValues(values.currency, values.country)
                fetchPreferences(currentAccountId, seq)
            }
        } else {
            fetchPreferences(currentAccountId, seq)
        }
    }

    /**
     * A snapshot for a different account or an error clears currentSnapshot and loading without
     * touching the display, so a later save triggers a refresh instead of writing.
     */
    private fun fetchPreferences(accountId: String, requestId: Long) {
        memberService.fetchCommercePreferences(object : CommercePreferencesCallback {
            override fun onSuccess(snapshot: AccountPreferences, applied: Boolean) {
                if (!isRequestActive(requestId)) return
                if (snapshot.accountId == accountId) {
                    handleSnapshot(requestId, snapshot)
                } else {
                    currentSnapshot = null
                    loading = false
                }
            }

            override fun onError(errorCode: String, snapshot: AccountPreferences?) {
                if (!isRequestActive(requestId)) return
                currentSnapshot = null
                loading = false
            }
        })
    }

    /**
     * loading is held true while defaults resolve, so refreshAccount and savePreference keep
     * treating the account as busy until applySnapshot runs.
     */
    private fun handleSnapshot(seq: Long, snapshot: AccountPreferences) {
        currentSnapshot = snapshot
        if (!snapshot.isConfigured() && defaultValues == null) {
            loading = true
            resolveValues(seq, allowIpCountry = true) { values ->
                defaultValues = values
                applySnapshot(snapshot)
            }
        } else {
            applySnapshot(snapshot)
        }
    }

    private fun resolveValues(
        seq: Long,
        allowIpCountry: Boolean,
        onResolved: (CommerceDefaults) -> Unit,
    ) {
        // Taken before the job starts, so the background work holds only the application context.
        val appContext = fragment.requireContext().applicationContext
        TaskFactory.forJob {
            CommerceDefaults.resolveForDevice(appContext, allowIpCountry)
        }
            .onSuccess { values -> if (isRequestActive(seq)) onResolved(values) }
            .onError { if (isRequestActive(seq)) onResolved(CommerceDefaults.defaultForRegion()) }
            .execute()
    }

    /**
     * Snapshot values win and defaults fill only missing fields; the tracker is updated only for
     * configured snapshots, and loading is cleared last.
     */
    private fun applySnapshot(snapshot: AccountPreferences) {
        showValues(
            currency = snapshot.currency ?: defaultValues?.currency,
            country = snapshot.deliverTo ?: defaultValues?.country,
        )
        if (snapshot.isConfigured()) {
            CommerceTracker.updateCurrency(snapshot.currency)
            CommerceTracker.updateDeliverTo(snapshot.deliverTo)
        }
        loading = false
    }

    private fun showValues(currency: String?, country: String?) {
        currencyValue.text = currency
        deliverToValue.text = country
        // A null country hides the flag and passes null to load.
        flagView.isVisible = country != null
        flagView.load(country?.let(CountryOptions::getFlagUrl))
    }

    private fun openPicker(field: Field) {
        val currentAccountId = getAccountId()
        if (currentAccountId == null) {
            hideRows()
            return
        }
        // An account switch resets state first, which can clear saving and let the picker open.
        if (currentAccountId != accountId) refreshAccount()
        if (saving) return

        showPicker(field, currentAccountId)
        // The sheet opens even without a snapshot; a fetch then starts behind it unless one is
        // already running.
        if (currentSnapshot == null && !loading) refreshAccount()
    }

    private fun showPicker(field: Field, ownerId: String) {
        val activity = fragment.activity
        // Only a resumed fragment on a live activity may show a sheet, and at most one sheet
        // exists at a time.
        if (
            activity == null ||
            !fragment.isResumed ||
            activity.isFinishing ||
            activity.isDestroyed
        ) return
        if (pickerSheet != null) return

        // The preselected code is the displayed text, which can be a default rather than a saved
        // value.
        val selectedCode = when (field) {
            Field.CURRENCY -> currencyValue.text.toString()
            Field.COUNTRY -> deliverToValue.text.toString()
        }
        val sheet = when (field) {
            Field.CURRENCY -> CurrencyPickerSheet(
                activity,
                selectedCode,
            ) { savePreference(field, it, ownerId) }

            Field.COUNTRY -> CountryPickerSheet(
                activity,
                selectedCode,
            ) { savePreference(field, it, ownerId) }
        }
        pickerSheet = sheet
        sheet.setOnDismissListener {
            // The identity check keeps a late dismiss of an old sheet from clearing a newer one.
            if (pickerSheet === sheet) pickerSheet = null
        }
        sheet.show()
    }

    private fun savePreference(field: Field, value: String, ownerId: String) {
        if (lifecycle.currentState == Lifecycle.State.DESTROYED || saving) return
        // ownerId was captured when the sheet opened; if the account changed since, the pick is
        // dropped and state is refreshed.
        if (ownerId != accountId || ownerId != getAccountId()) {
            refreshAccount()
            return
        }

        val snapshot = currentSnapshot
        // Reads as snapshot == null || (unconfigured && no defaults): either way nothing can be
        // written yet.
        if (snapshot == null || !snapshot.isConfigured() && defaultValues == null) {
            showMessage(if (loading) R.string.eventpack_loading else R.string.eventpack_error)
            if (!loading) refreshAccount()
            return
        }

        val currentValue = when (field) {
            Field.CURRENCY -> snapshot.currency
            Field.COUNTRY -> snapshot.deliverTo
        }
        // Picking the already saved value on a configured snapshot only closes the sheet;
        // unconfigured snapshots always save.
        if (snapshot.isConfigured() && value == currentValue) {
            dismissPicker()
            return
        }

        // For a configured snapshot only the picked field is sent; otherwise the
        // other field comes from the resolved defaults.
        val currency: String?
        val country: String?
        when (field) {
            Field.CURRENCY -> {
                // Unknown codes and missing defaults return silently with the sheet still open;
                // for example, a currency pick on an unconfigured snapshot sends that currency
                // plus the default country, while on a configured one it sends the currency and
                // null.
                if (value !in CountryOptions.currencyCodes) return
                currency = value
                country = if (snapshot.isConfigured()) {
                    null
                } else {
                    defaultValues?.country ?: return
                }
            }

            Field.COUNTRY -> {
                if (value !in CountryOptions.countryCodes) return
                country = value
                currency = if (snapshot.isConfigured()) {
                    null
                } else {
                    defaultValues?.currency ?: return
                }
            }
        }

        // The new seq makes any running fetch or resolution stale, so loading is cleared here;
        // rows stay disabled until the callback.
        val seq = ++requestSeq
        loading = false
        saving = true
        setRowsEnabled(false)
        dismissPicker()

        memberService.saveCommercePreferences(
            snapshot,
            currency,
            country,
            object : CommercePreferencesCallback {
                override fun onSuccess(saved: AccountPreferences, applied: Boolean) {
                    if (!isRequestActive(seq)) return
                    saving = false
                    setRowsEnabled(true)
                    handleSnapshot(seq, saved)
                    // A saved field that differs from the picked value shows the changed message
                    // instead of success.
                    val valueAtSubmit = if (field == Field.CURRENCY) {
                        saved.currency
                    } else {
                        saved.deliverTo
                    }
                    showMessage(
                        if (valueAtSubmit == value) {
                        R.string.commerce_switch_success
                        } else {
                            R.string.commerce_preferences_changed
                        },
                    )
                }

                override fun onError(errorCode: String, saved: AccountPreferences?) {
                    if (!isRequestActive(seq)) return
                    setRowsEnabled(true)
                    saving = false
                    // Cleared before applying any returned snapshot, so with no snapshot the next
                    // save asks for a refresh.
                    currentSnapshot = null
                    if (saved != null) handleSnapshot(seq, saved)
                    showMessage(
                        if (errorCode == "WRITE_UNCERTAIN") {
                            R.string.commerce_save_unconfirmed
                        } else if (
                            errorCode == "52041" ||
                            errorCode == "REFRESH_REQUIRED"
                        ) {
                            R.string.commerce_preferences_changed
                        } else {
                            R.string.eventpack_error
                        },
                    )
                    if (
                        errorCode == "REFRESH_REQUIRED" &&
                        saved == null
                    ) {
                        refreshAccount()
                    }
                }
            },
        )
    }

    private fun setRowsEnabled(enabled: Boolean) {
        currencyRow.isEnabled = enabled
        countryRow.isEnabled = enabled
    }

    /**
     * Also closes any open picker, so a hidden row never leaves a sheet on screen.
     */
    fun hideRows() {
        currencyRow.isVisible = false
        countryRow.isVisible = false
        currencyDivider.isVisible = false
        countryDivider.isVisible = false
        dismissPicker()
    }

    private fun showMessage(messageRes: Int) {
        Toast.makeText(fragment.requireContext(), messageRes, Toast.LENGTH_SHORT).show()
    }

    /**
     * A blank id or a logged-out session both count as no account.
     */
    private fun getAccountId(): String? {
        return memberService.getCurrentAccountId()
            ?.takeIf { !it.isBlank() && memberService.isLoggedIn() }
    }

    /**
     * Nulling directly means the dismiss listener's identity check then finds no match and does
     * nothing.
     */
    fun dismissPicker() {
        pickerSheet?.dismiss()
        pickerSheet = null
    }

    // A result is stale once the view is gone, a newer request started, or the account changed.
    private fun isRequestActive(seq: Long): Boolean {
        // The seq check runs before the account check, so a stale result never triggers the hide
        // and refresh below.
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) return false
        if (requestSeq != seq) return false
        val currentAccountId = getAccountId()
        if (accountId != currentAccountId) {
            hideRows()
            refreshAccount()
            return false
        }
        return true
    }
}
