/*
 * Builds a bottom-sheet dialog that lists connector accounts grouped by provider, and redraws it
 * in place as the user picks accounts. showSheet is the entry point. It reuses the open dialog if
 * there is one, reconciles the providers edited so far against the previous committed state,
 * inflates a fresh content view and restores the scroll position. Row clicks call showSheet again
 * to redraw. Add, reauthorize, close and confirm dismiss the sheet first and then call out through
 * the constructor callbacks. Session fields are cleared by resetState when the sheet is dismissed,
 * and every action is reported through onTrack with shared tracking params.
 */
package unnamed

import android.content.Context
import android.content.DialogInterface
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import com.galnetra.android.app.R
import com.galnetra.android.checkbox.AccioDplCheckBox
import com.galnetra.work.connectors.ConnectorBindingPolicy
import com.galnetra.work.sdk.auth.ConnectorBoundAccount
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.UUID

/**
 * onConfirm receives the final state and the providers the user picked accounts in, and onAdd
 * starts authorization when no per-show callback was given. canAdd decides, per provider, whether
 * an add control appears. onTrack receives the event name, a numeric type and the merged params.
 */
class ConnectorAccountSheet(
    private val context: Context,
    private val onConfirm: (SelectionState, Set<String>) -> Unit,
    private val onAdd: (String, String?) -> Unit,
    private val canAdd: (String) -> Boolean,
    private val onRetry: () -> Unit,
    private val onTrack: (String, Int, Map<String, String>) -> Unit
) {
    /**
     * The open dialog; null means no session, so the next showSheet creates a new dialog with a
     * new sheetId.
     */
    private var sheet: BottomSheetDialog? = null
    /**
     * Retry text from the latest render; null outside a session, so showRetryView and
     * hideRetryView then do nothing.
     */
    private var retryView: TextView? = null
    /**
     * State snapshot from the previous showSheet call, used to reconcile selectedProviders when
     * the sheet is redrawn.
     */
    private var committedState: SelectionState? = null
    /**
     * Computes account counts from the latest render's arguments when each event is tracked, so
     * counts follow the list currently shown.
     */
    private var extraParamsProvider: (() -> Map<String, String>?)? = null
    /**
     * Providers in which a selectable account was clicked during this session; onConfirm receives
     * a copy.
     */
    private val selectedProviders = mutableSetOf<String>()
    /**
     * Per-show override for onAdd; it survives redraws because showSheet replaces it only with a
     * non-null value.
     */
    private var authorizeCallback: ((String, String?) -> Unit)? = null
    /**
     * Set only when a new dialog is created, so redraws keep the same sheetId.
     */
    private var trackingParams: Map<String, String> = emptyMap()

    /**
     * Has an effect only after a render, since retryView is null otherwise.
     */
    fun showRetryView() {
        retryView?.visibility = View.VISIBLE
    }

    fun hideRetryView() {
        retryView?.visibility = View.GONE
    }

    /**
     * The dialog is captured before resetState nulls sheet, so the dismiss listener's identity
     * check fails and the reset is not repeated.
     */
    fun dismissSheet() {
        val currentSheet = sheet
        resetState()
        currentSheet?.dismiss()
    }

    fun isSheetShowing(): Boolean {
        return sheet?.isShowing == true
    }

    /**
     * Clears every session field; the next showSheet starts a new session with a new dialog.
     */
    private fun resetState() {
        sheet = null
        committedState = null
        authorizeCallback = null
        retryView = null
        selectedProviders.clear()
        trackingParams = emptyMap()
        extraParamsProvider = null
    }

    /**
     * Later maps win on key clashes: base params, then the current counts, then the event's
     * extras. The type defaults to 2101; the exposure event passes 2201.
     */
    private fun trackEvent(event: String, type: Int = 2101, extras: Map<String, String> = emptyMap()) {
        val params = trackingParams + (extraParamsProvider?.invoke() ?: emptyMap()) + extras
        onTrack(event, type, params)
    }

    /**
     * A null authorizeId means adding a new account; otherwise it is the connectorId of the
     * account being reauthorized.
     */
    private fun startAuthorization(provider: String, authorizeId: String?) {
        trackEvent(
            if (authorizeId != null) {
                "account_reauth_clk"
            } else {
                "account_add_clk"
            },
            extras = mapOf("provider" to provider)
        )
        // Read before dismissSheet, because resetState clears authorizeCallback; the sheet is
        // closed before the callback runs.
        val action = authorizeCallback ?: onAdd
        dismissSheet()
        action(provider, authorizeId)
    }

    private fun onCloseClicked(v: View) {
        trackEvent("account_close_clk")
        dismissSheet()
    }

    /**
     * The retry text is hidden before onRetry so the caller can show it again with showRetryView
     * if loading fails again.
     */
    private fun onRetryClicked(v: View) {
        trackEvent("account_retry_clk")
        hideRetryView()
        onRetry()
    }

    private fun onProviderAddClicked(provider: String, v: View) {
        startAuthorization(provider, null)
    }

    /**
     * Unusable accounts start reauthorization with their connectorId instead of being selected.
     * For usable ones, the click is tracked, and only when nextSelected is true is the provider
     * recorded and the sheet redrawn with the same accounts and policy, passing this method's
     * state argument as showSheet's committed state.
     */
    private fun onAccountClicked(
        account: ConnectorBoundAccount,
        provider: String,
        canSelectAli1688: Boolean,
        committed: SelectionState,
        policy: ConnectorBindingPolicy,
        accounts: List<ConnectorBoundAccount>,
        state: SelectionState,
        hasUnavailableAli1688Options: Boolean,
        groupHasUsableAccount: Boolean,
        v: View
    ) {
        if (!account.usable) {
            startAuthorization(provider, account.connectorId)
            return
        }
        // False whenever groupHasUsableAccount (the caller's rowsEditable) is false, so an ali1688
        // row with canSelectAli1688 false never changes the selection.
        val nextSelected = groupHasUsableAccount &&
            committed.canSelect(account, policy)
        trackEvent(
            "account_select_clk",
            extras = mapOf(
                "provider" to provider,
                "selectionMode" to if (policy.supportsProvider(provider)) "single" else "multiple",
                "selectionChanged" to nextSelected.toString(),
                "isSelected" to (
                    groupHasUsableAccount && committed.isSelected(account)
                    ).toString()
            )
        )
        if (nextSelected) {
            selectedProviders.add(provider)
            showSheet(accounts, policy, state, canSelectAli1688 = canSelectAli1688, unavailableAli1688Selection = hasUnavailableAli1688Options)
        }
    }

    /**
     * Starts authorization for the policy's first provider; does nothing when the policy has no
     * providers.
     */
    private fun onAddMoreClicked(policy: ConnectorBindingPolicy, v: View) {
        policy.providers.firstOrNull()?.let { startAuthorization(it, null) }
    }

    /**
     * The provider set is copied before dismissSheet clears it; hasEdits is true when at least one
     * provider was recorded.
     */
    private fun onConfirmClicked(committed: SelectionState, v: View) {
        val snapshot = selectedProviders.toSet()
        trackEvent("account_confirm_clk", extras = mapOf("hasEdits" to snapshot.isNotEmpty().toString()))
        dismissSheet()
        onConfirm(committed, snapshot)
    }

    /**
     * A cancel (back press or outside touch) is tracked as a close only for the current dialog;
     * the dismiss that follows resets the state.
     */
    private fun onSheetCancel(expectedSheet: BottomSheetDialog, dialog: DialogInterface) {
        if (sheet === expectedSheet) {
            trackEvent("account_close_clk")
        }
    }

    /**
     * The identity check stops a stale dialog's dismiss from resetting a newer session; it is also
     * false after dismissSheet, which has already nulled sheet.
     */
    private fun onSheetDismiss(expectedSheet: BottomSheetDialog, dialog: DialogInterface) {
        if (sheet === expectedSheet) {
            resetState()
        }
    }

    /**
     * Counts only accounts of the policy's providers. selectedCount also requires a usable
     * account, and for ali1688 it also requires canSelectAli1688. For example, one selected
     * ali1688 account with canSelectAli1688 false is counted in accountCount and usableCount but
     * not in selectedCount.
     */
    private fun countAccounts(
        accounts: List<ConnectorBoundAccount>,
        policy: ConnectorBindingPolicy,
        canSelectAli1688: Boolean,
        committed: SelectionState
    ): Map<String, String> {
        val relevant = accounts.count { it.provider in policy.providers }
        val usable = accounts.count { it.provider in policy.providers && it.usable }
        val selected = if (accounts.isEmpty()) {
            0
        } else {
            accounts.count {
                it.provider in policy.providers &&
                    it.usable &&
                    (it.provider != "ali1688" || canSelectAli1688) &&
                    committed.isSelected(it)
            }
        }
        return mapOf(
            "accountCount" to relevant.toString(),
            "usableCount" to usable.toString(),
            "selectedCount" to selected.toString()
        )
    }

    /**
     * Safe to call again while the sheet is showing: the content is rebuilt from scratch but the
     * dialog and its sheetId are kept. The trackingParams argument is used only when a new dialog
     * is created.
     */
    fun showSheet(
        accounts: List<ConnectorBoundAccount>,
        policy: ConnectorBindingPolicy,
        committed: SelectionState,
        onAuthorize: ((String, String?) -> Unit)? = null,
        canSelectAli1688: Boolean = true,
        unavailableAli1688Selection: Boolean = false,
        trackingParams: Map<String, String> = emptyMap()
    ) {
        var currentSheet = sheet
        if (currentSheet == null) {
            // The listeners capture this dialog so they can tell it apart from a later one.
            val dialog = BottomSheetDialog(context, R.style.BottomSheetDialogTheme)
            sheet = dialog
            this.trackingParams = trackingParams + mapOf("sheetId" to UUID.randomUUID().toString())
            dialog.setOnCancelListener { onSheetCancel(dialog, it) }
            dialog.setOnDismissListener { onSheetDismiss(dialog, it) }
            currentSheet = dialog
        }
        if (onAuthorize != null) {
            authorizeCallback = onAuthorize
        }

        // Rows, row clicks and confirm all use this snapshot. On the first call committedState is
        // null, so no reconciliation happens; later calls keep only the providers returned by
        // reconcile.
        val state = committed.snapshot()
        committedState?.let { prev -> selectedProviders.retainAll(state.reconcile(prev, selectedProviders, accounts, policy)) }
        committedState = state
        extraParamsProvider = { countAccounts(accounts, policy, canSelectAli1688, state) }

        // The scroll offset is read from the old content before it is replaced, and only while the
        // dialog is visible.
        val restoreScroll = if (currentSheet.isShowing) {
            currentSheet.findViewById<android.widget.ScrollView>(R.id.binding_sheet_scroll)?.scrollY ?: 0
        } else {
            0
        }

        val root = LayoutInflater.from(context).inflate(R.layout.dialog_connector_accounts, null)

        // Each provider counts at least one row, because an empty group still shows a placeholder.
        // ali1688 gets an extra row for the reauthorize placeholder when
        // unavailableAli1688Selection is set.
        var rowCount = 0
        for (provider in policy.providers) {
            val providerAccounts = accounts.count { it.provider == provider } +
                if (provider == "ali1688" && unavailableAli1688Selection) 1 else 0
            rowCount += providerAccounts.coerceAtLeast(1)
        }
        val groupCount = policy.providers.size
        // Estimated content height in dp: fixed padding, group headers, gaps between groups and account rows
        val contentHeightDp = (PADDING_EXCEPT_CARDS + groupCount * GROUP_HEADER_HEIGHT + (groupCount - 1).coerceAtLeast(0) * GROUP_GAP + rowCount * ROW_HEIGHT).coerceAtLeast(SHEET_MIN_DP)
        // For example, two providers with 3 and 0 accounts give rowCount 4 and a height of 152 +
        // 72 + 8 + 236 = 468 dp. One provider with one account gives 247 dp, which is raised to
        // 327.
        val contentHeightPx = contentHeightDp.dpToPx.toInt()
        // The sheet height is capped at 80% of the display height.
        val maxWindowHeightPx = (context.resources.displayMetrics.heightPixels * 0.8).toInt()

        val bottomInsetView = root.findViewById<View>(R.id.binding_sheet_bottom_inset)
        val windowView = currentSheet.window?.decorView ?: root
        val initialInsets = androidx.core.view.ViewCompat.getRootWindowInsets(windowView)
        // If the window has no insets yet, the layout's own height for the inset view is used;
        // applyBottomInset corrects it later.
        val initialBottomInset = initialInsets?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom ?: bottomInsetView.layoutParams.height
        bottomInsetView.updateLayoutParams { height = initialBottomInset }
        root.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (initialBottomInset + contentHeightPx).coerceAtMost(maxWindowHeightPx))

        root.findViewById<TextView>(R.id.binding_sheet_title).typeface = FontManager.semiBoldTypeface
        root.findViewById<View>(R.id.binding_sheet_close).setOnClickListener(::onCloseClicked)

        val groups = root.findViewById<LinearLayout>(R.id.binding_sheet_groups)

        // Created hidden and added first, so it sits above all provider groups.
        retryView = TextView(context).apply {
            setText(R.string.work_load_failed_retry)
            setTextColor(ContextCompat.getColor(context, R.color.work_binding_secondary))
            textSize = 12f
            setPadding(0, 0, 0, 12.dpToPx.toInt())
            visibility = View.GONE
            setOnClickListener(::onRetryClicked)
        }.also { groups.addView(it) }

        policy.providers.forEachIndexed { groupIndex, provider ->
            val group = LayoutInflater.from(context).inflate(R.layout.item_connector_account_group, groups, false).apply {
                // The top margin matches the GROUP_GAP used in the height estimate.
                if (groupIndex > 0) {
                    (layoutParams as LinearLayout.LayoutParams).topMargin = GROUP_GAP.dpToPx.toInt()
                }
            }

            group.findViewById<ImageView>(R.id.binding_group_icon).setImageResource(
                if (provider == "ali1688") R.drawable.work_ic_connector_1688 else R.drawable.work_ic_connector_alibaba
            )

            group.findViewById<TextView>(R.id.binding_group_name).apply {
                text = context.getString(
                    if (provider == "ali1688") R.string.work_binding_provider_1688 else R.string.work_binding_provider_alibaba
                )
                typeface = FontManager.mediumTypeface
            }

            group.findViewById<TextView>(R.id.binding_group_add).apply {
                // The per-group add link appears only for multi-provider policies; a
                // single-provider policy uses the bottom add action instead.
                visibility = if (policy.providers.size > 1 && canAdd(provider)) View.VISIBLE else View.GONE
                paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
                setOnClickListener { onProviderAddClicked(provider, it) }
            }

            val rows = group.findViewById<LinearLayout>(R.id.binding_group_rows)

            val providerAccounts = accounts.filter { it.provider == provider }
            val usableCount = providerAccounts.count { it.usable }
            val hasUnavailableAli1688Options = provider == "ali1688" && unavailableAli1688Selection
            // When false, the group's rows are shown unselected, disabled and dimmed.
            val rowsEditable = provider != "ali1688" || canSelectAli1688
            // The placeholder row has no click listener; it shows reauthorize text for an
            // unavailable ali1688 selection and empty text otherwise.
            if (providerAccounts.isEmpty() || hasUnavailableAli1688Options) {
                LayoutInflater.from(context).inflate(R.layout.item_connector_account, rows, false).apply {
                    findViewById<TextView>(R.id.binding_account_name).apply {
                        setText(if (hasUnavailableAli1688Options) R.string.work_binding_reauthorize else R.string.work_binding_empty)
                        setTextColor(ContextCompat.getColor(context, R.color.work_binding_secondary))
                    }
                    findViewById<View>(R.id.binding_account_id).visibility = View.GONE
                    findViewById<View>(R.id.binding_account_checkbox).visibility = View.GONE
                    findViewById<View>(R.id.binding_account_radio).visibility = View.GONE
                }.also { rows.addView(it) }
            }

            providerAccounts.forEach { account ->
                LayoutInflater.from(context).inflate(R.layout.item_connector_account, rows, false).apply {
                    val isSelected = rowsEditable && state.isSelected(account)
                    // A selected account that is the group's only usable one is shown disabled and
                    // dimmed; its click still reaches onAccountClicked.
                    val isSelectionLocked = isSelected && usableCount == 1
                    findViewById<TextView>(R.id.binding_account_name).text = account.displayName

                    // Usable accounts show loginId only when it is non-empty and differs from the
                    // display name, and unusable accounts show the reauthorize text. A null value
                    // hides the line.
                    val accountId = if (account.usable) account.loginId?.takeIf { it.isNotEmpty() && it != account.displayName }?.let { context.getString(R.string.work_binding_account_id, it) } else context.getString(R.string.work_binding_reauthorize)
                    findViewById<TextView>(R.id.binding_account_id).apply {
                        text = accountId
                        visibility = if (accountId != null) View.VISIBLE else View.GONE
                    }

                    // The checkbox is shown when policy.supportsProvider is false and the radio
                    // when it is true. The checkbox is not clickable, so the row itself handles
                    // taps.
                    findViewById<AccioDplCheckBox>(R.id.binding_account_checkbox).apply {
                        visibility = if (!policy.supportsProvider(provider)) View.VISIBLE else View.GONE
                        setChecked(isSelected, false)
                        setDisabled(isSelectionLocked || !(account.usable && rowsEditable))
                        isClickable = false
                        isFocusable = false
                    }

                    findViewById<ImageView>(R.id.binding_account_radio).apply {
                        visibility = if (policy.supportsProvider(provider)) View.VISIBLE else View.GONE
                        setImageResource(if (isSelected) R.drawable.work_ic_conversation_option_radio_checked else R.drawable.work_ic_conversation_option_radio_unchecked)
                        // Dimmed to 0.4 under the same conditions that disable the checkbox.
                        alpha = if (!isSelectionLocked && account.usable && rowsEditable) 1f else 0.4f
                    }

                    this.isSelected = isSelected
                    // Joins the name, the id line if present, and the selected state.
                    contentDescription = listOfNotNull(account.displayName, accountId, context.getString(if (isSelected) R.string.work_binding_selected else R.string.work_binding_not_selected)).joinToString(", ")
                    // The listener captures this render's arguments, so a click redraws with the
                    // same data.
                    setOnClickListener { onAccountClicked(account, provider, canSelectAli1688, state, policy, accounts, committed, unavailableAli1688Selection, groupHasUsableAccount = rowsEditable, it) }
                }.also { rows.addView(it) }
            }

            groups.addView(group)
        }

        // Shown only when the policy has exactly one provider and canAdd allows it.
        val canAddActionSheet = policy.providers.singleOrNull()?.let(canAdd) ?: false
        root.findViewById<TextView>(R.id.binding_sheet_add_label).typeface = FontManager.semiBoldTypeface
        root.findViewById<View>(R.id.binding_sheet_add).apply {
            visibility = if (canAddActionSheet) View.VISIBLE else View.GONE
            setOnClickListener { onAddMoreClicked(policy, it) }
        }
        root.findViewById<View>(R.id.binding_sheet_action_gap).visibility = if (canAddActionSheet) View.VISIBLE else View.GONE
        root.findViewById<TextView>(R.id.binding_sheet_confirm).apply {
            typeface = FontManager.semiBoldTypeface
            setOnClickListener { onConfirmClicked(state, it) }
        }

        // The root height is re-applied when the navigation bar inset changes after the first
        // layout.
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets -> applyBottomInset(bottomInsetView, root, contentHeightPx, maxWindowHeightPx, v, insets) }

        // On a redraw this replaces the previous content of the same dialog.
        currentSheet.setContentView(root, root.layoutParams)
        currentSheet.window?.setBackgroundDrawable(ColorDrawable(0))

        // The show and the exposure event happen only on the first render, so redraws are not
        // tracked as new exposures.
        if (!currentSheet.isShowing) {
            currentSheet.show()
            trackEvent("account_sheet_exp", 2201)
        }
        currentSheet.behavior.apply {
            this.state = BottomSheetBehavior.STATE_EXPANDED
            skipCollapsed = true
        }
        // Requested so the inset listener runs for the newly attached root.
        androidx.core.view.ViewCompat.requestApplyInsets(root)
        // Posted so the scroll is applied after the new content has been laid out.
        if (restoreScroll > 0) {
            val scrollView = root.findViewById<android.widget.ScrollView>(R.id.binding_sheet_scroll)
            scrollView.post { restoreScroll(scrollView, restoreScroll) }
        }
    }

    private companion object {
        /**
         * Heights in dp used only by the content height estimate.
         */
        const val GROUP_HEADER_HEIGHT = 36
        const val PADDING_EXCEPT_CARDS = 152
        const val GROUP_GAP = 8
        const val ROW_HEIGHT = 59
        const val SHEET_MIN_DP = 327

        /**
         * The layout params change only when the inset value differs, which avoids extra layout
         * passes. The insets are returned unconsumed.
         */
        fun applyBottomInset(bottomInsetView: View, root: View, contentHeightPx: Int, maxWindowHeightPx: Int, view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val bottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            if (bottomInsetView.layoutParams.height != bottomInset) {
                bottomInsetView.updateLayoutParams { height = bottomInset }
                root.updateLayoutParams { height = (bottomInset + contentHeightPx).coerceAtMost(maxWindowHeightPx) }
            }
            return insets
        }

        fun restoreScroll(scrollView: android.widget.ScrollView, restoreScroll: Int) {
            scrollView.scrollTo(0, restoreScroll)
        }
    }
}
