/*
 * Shows a bottom sheet with the signed-in member's plan name, credit usage rows, a paged list of
 * usage bills and plan-dependent upgrade buttons. onViewCreated runs initViews, then
 * setupListeners, then loadData, which starts three independent loads: subscription info feeds
 * updatePlanUI and the buttons, the first bill page fills messageBillItems for the adapter, and
 * cached then fresh plan data supplies the annual-discount badge text. Every async callback checks
 * isAdded and/or _binding, because results can arrive after onDestroyView has cleared the view
 * state. Later resumes and successful subscriptions reload the plan data, and resumes also reload
 * the bill list.
 */
package android.alibaba.member.subscription.ui

import android.alibaba.member.base.MemberInterface
import android.alibaba.member.subscription.billing.SubscriptionBillingClient
import android.alibaba.member.subscription.data.UsageDetailsDataLoader
import android.alibaba.member.subscription.data.model.PlansPayload
import android.alibaba.member.subscription.data.model.UserMessageBillItem
import android.alibaba.member.subscription.data.repository.DefaultSubscriptionRepository
import android.alibaba.member.subscription.data.repository.SubscriptionRepository
import android.alibaba.member.subscription.facade.SourceGate
import android.alibaba.member.subscription.facade.SubscriptionEntryHelper
import android.alibaba.member.subscription.price.DefaultPlanPriceReplaceHelper
import android.alibaba.member.subscription.ui.usage.UsageFooterState
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galnetra.android.app.R
import com.alibaba.android.sourcingbase.SourcingBase
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import java.util.HashMap
import java.util.UUID

import kotlin.jvm.JvmStatic

import unnamed.AppUtils
import unnamed.CreditCalculator
import unnamed.CreditsRowBinding
import unnamed.DialogUsagePlanBinding
import unnamed.MembershipInfo
import unnamed.SubscriptionScope
import unnamed.UsageBillAdapter
import unnamed.UsageFooterStateResolver
import unnamed.UsageTextFormatter
import unnamed.UtTrackManager

/**
 * Created through newInstance and shown through showOnce. All view-bound state is dropped in
 * onDestroyView.
 */
class UsagePlanDialogFragment : BottomSheetDialogFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView. The binding getter throws outside that
     * window, so callbacks test _binding before they touch any view.
     */
    private var _binding: DialogUsagePlanBinding? = null
    private val binding get() = _binding!!

    /**
     * Holds every page loaded so far. A cache or first-page result replaces it and a next-page
     * result appends to it. The adapter only ever gets a toList copy.
     */
    private val messageBillItems = mutableListOf<UserMessageBillItem>()
    private var usageDataLoader: UsageDetailsDataLoader? = null
    private var messageBillAdapter: UsageBillAdapter? = null
    /**
     * Stays true from the start of a first-page load until its network success or error. It is
     * deliberately not cleared by onCacheLoaded, so paging waits for the real first page.
     */
    private var isLoadingFirstPage = false
    /**
     * Feeds the footer state. It is set by a failed next-page load and reset when a new first-page
     * or next-page load starts.
     */
    private var loadMoreFailed = false
    /**
     * Written by updatePlanUI. handlePrimaryButtonClick does nothing until it is set.
     */
    private var currentPayload: MembershipInfo? = null

    private var billingClient: SubscriptionBillingClient? = null
    /**
     * Can arrive before or after the annual button is shown. For that reason both
     * handlePlansLoaded and showUpgradeToAnnuallyButton call updateSaveBadge.
     */
    private var annuallyDiscountText: String? = null

    /**
     * Registered in onViewCreated and unregistered in onDestroyView. A successful subscription
     * reloads only the plan section, not the bill list.
     */
    private val subscriptionResultCallback = object : MemberInterface.SubscriptionResultCallback {
        override fun onSubscriptionSuccess() {
            if (isAdded) loadSubscriptionData()
        }

        override fun onSubscriptionCancel() {}

        override fun onSubscriptionFailed(errorMsg: String?) {}
    }

    /**
     * The first onResume follows onViewCreated, which has already loaded everything, so only later
     * resumes refresh.
     */
    private var isFirstResume = true

    // ==================== Lifecycle ====================

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // Sizing is done once the dialog is shown, because the bottom-sheet container is looked up
        // from the shown dialog. If it is not found, the default sheet behaviour stays.
        dialog.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(
                com.galnetra.android.app.R.id.design_bottom_sheet
            )

            if (bottomSheet != null) {
                // Clears the container's own background so that only the inflated content's
                // background is drawn.
                bottomSheet.setBackgroundColor(Color.TRANSPARENT)

                val behavior = BottomSheetBehavior.from(bottomSheet)

                // API 30 and later read the window bounds, while older versions fill
                // DisplayMetrics from the default display. If the activity is null, the height is
                // 0.
                val screenHeight = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    activity?.windowManager?.currentWindowMetrics?.bounds?.height() ?: 0
                } else {
                    val displayMetrics = DisplayMetrics()
                    activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
                    displayMetrics.heightPixels
                }

                // Example: a 2000 px screen gives 1800 px, and a height of 0 gives 0.
                val targetHeight = (screenHeight * 0.9).toInt()

                // Manually set the height of bottom sheet view.
                bottomSheet.layoutParams.height = targetHeight

                // Setting the peek height to the full height and starting expanded makes the sheet
                // open straight to the 90% height instead of a partial peek.
                behavior.peekHeight = targetHeight
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.isDraggable = true
            }
        }

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated with attachToParent false, because the dialog attaches the returned root
        // itself.
        _binding = DialogUsagePlanBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This order matters: initViews creates the loader and adapter that
        // loadUsageDetailsFirstPage and paging depend on, and both return early while the loader
        // is null.
        initViews()
        setupListeners()
        loadData()

        SubscriptionEntryHelper.registerResultCallback(subscriptionResultCallback)
    }

    override fun onResume() {
        super.onResume()
        // Consumes the first resume without reloading.
        if (isFirstResume) {
            isFirstResume = false
            return
        }

        // Refresh data when returning to this page.
        refreshData()
    }

    /**
     * Unregistering first stops subscription results from reaching a view-less fragment. Callbacks
     * still in flight afterwards find _binding null and return.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        SubscriptionEntryHelper.unregisterResultCallback(subscriptionResultCallback)
        billingClient?.release()
        billingClient = null
        usageDataLoader = null
        messageBillAdapter = null
        messageBillItems.clear()
        _binding = null
    }

    // ==================== Initialization ====================

    private fun initViews() {
        // Without a context the loader and adapter stay null, so list loading and paging silently
        // do nothing.
        val ctx = context ?: return

        usageDataLoader = UsageDetailsDataLoader.getInstance()
        // The first lambda copies a bill's message id. The second lets the adapter request the
        // next page through the same guarded path as scrolling.
        messageBillAdapter = UsageBillAdapter(
            UsageTextFormatter(ctx),
            { messageId -> copyMessageId(messageId) },
            { loadMoreUsageDetails() }
        )
        binding.usageDetailsRecycler.apply {
            layoutManager = LinearLayoutManager(ctx)
            adapter = messageBillAdapter
        }
    }

    private fun setupListeners() {
        binding.btnClose.setOnClickListener {
            dismiss()
        }

        binding.tvCreditsRules.paintFlags = binding.tvCreditsRules.paintFlags or
                android.graphics.Paint.UNDERLINE_TEXT_FLAG
        binding.tvCreditsRules.setOnClickListener {
            showCreditsInfoDialog()
        }

        binding.btnUpgrade.setOnClickListener {
            handlePrimaryButtonClick()
        }

        binding.btnUpgradeToAnnually.setOnClickListener {
            handleUpgradeToAnnuallyClick()
        }

        // Prefetches while the user scrolls down. Example: first visible 10 plus 8 children gives
        // 18, total 20, and 18 >= 17 triggers loadMoreUsageDetails, whose own guards stop
        // duplicate requests.
        binding.usageDetailsRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Upward scrolls and zero-delta layout callbacks never trigger paging.
                if (dy <= 0) return

                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                val lastVisibleItemPosition = firstVisibleItemPosition + visibleItemCount
                if (lastVisibleItemPosition >= totalItemCount - 3) {
                    loadMoreUsageDetails()
                }
            }
        })
    }

    /**
     * The three loads do not depend on each other and may complete in any order.
     */
    private fun loadData() {
        loadSubscriptionData()
        loadUsageDetailsFirstPage()
        loadPlansData()
    }

    // ==================== Load plans (for save-percent) ====================

    /**
     * Fetch annually discount text.
     * Note: Only fetch annually discount for upgrade to annually button.
     */
    private fun loadPlansData() {
        if (context == null) return
        // Kept in a field so onDestroyView can release it.
        billingClient = SubscriptionBillingClient("detail", "")
        val planPriceHelper = DefaultPlanPriceReplaceHelper(billingClient!!)
        val repository = DefaultSubscriptionRepository(requireContext(), planPriceHelper)

        // Reads the cache first and then the network. Both feed handlePlansLoaded, so when both
        // succeed, whichever result is handled last sets the discount text.
        repository.getPlansFromCache(object :
            SubscriptionRepository.Callback<PlansPayload> {
            override fun onSuccess(result: PlansPayload?) {
                handlePlansLoaded(result)
            }

            override fun onError(errorMsg: String?) { /* cache miss is fine */
            }
        })

        repository.getPlans(null, object :
            SubscriptionRepository.Callback<PlansPayload> {
            override fun onSuccess(result: PlansPayload?) {
                handlePlansLoaded(result)
            }

            override fun onError(errorMsg: String?) { /* errors are ignored */
            }
        })
    }

    private fun handlePlansLoaded(payload: PlansPayload?) {
        // Ignores null payloads and results that arrive after the view is gone.
        if (payload == null || !isAdded || _binding == null) return
        annuallyDiscountText = payload.annuallyDiscount
        // When the annual button is hidden, the text is only stored, and
        // showUpgradeToAnnuallyButton applies it later.
        if (binding.btnUpgradeToAnnually.visibility == View.VISIBLE) {
            updateSaveBadge()
        }
    }

    // ==================== Data loading ====================

    private fun loadSubscriptionData() {
        // Sets the bottom actions from the current scope right away, before any response arrives.
        updateBottomActionsVisibility()

        // Account and scope are captured before the request. If either has changed by the time the
        // response arrives, the response is dropped rather than showing another account's or
        // scope's plan.
        val accountSnapshot = MemberInterface.getInstance().getCurrentAccountId()
        val scopeSnapshot = SubscriptionScope.currentScopeId()

        MemberInterface.getInstance().getSpaceSubscriptionInfo(
            scopeSnapshot,
            false,
            object : MemberInterface.SubscriptionInfoCallback {
                override fun onSubscriptionInfoLoaded(payload: MembershipInfo?) {
                    if (!isAdded || accountSnapshot != MemberInterface.getInstance().getCurrentAccountId() ||
                        scopeSnapshot != SubscriptionScope.currentScopeId()
                    ) return
                    // A null payload leaves the previously shown plan UI unchanged.
                    payload?.let { updatePlanUI(it) }
                }

                override fun onSubscriptionInfoError(errorMsg: String?) {
                    if (!isAdded) return
                }
            })
    }

    /**
     * Resets the list to a loading state. The loader may call onCacheLoaded first and then one of
     * onSuccess or onError.
     */
    private fun loadUsageDetailsFirstPage() {
        val loader = usageDataLoader ?: return
        showLoading()
        isLoadingFirstPage = true
        loadMoreFailed = false
        messageBillItems.clear()

        loader.loadFirstPage(object : UsageDetailsDataLoader.FirstPageLoadCallback {
            // Cached bills are shown immediately, but isLoadingFirstPage stays true, so scrolling
            // cannot page until the network answers.
            override fun onCacheLoaded(bills: List<UserMessageBillItem>) {
                if (!isAdded || _binding == null) return
                messageBillItems.clear()
                messageBillItems.addAll(bills)
                showList()
                renderList()
                scrollListToTop()
            }

            override fun onSuccess(bills: List<UserMessageBillItem>) {
                if (!isAdded || _binding == null) return
                isLoadingFirstPage = false
                messageBillItems.clear()
                messageBillItems.addAll(bills)

                // The network result replaces any cached rows, so an empty result shows the empty
                // view even if cached rows were on screen.
                if (bills.isEmpty()) {
                    showEmpty()
                } else {
                    showList()
                    renderList()
                    scrollListToTop()
                }
            }

            override fun onError(error: String) {
                if (!isAdded || _binding == null) return
                isLoadingFirstPage = false
                // On failure, cached rows already shown are kept and re-rendered, and the error
                // view appears only when nothing was loaded.
                if (messageBillItems.isEmpty()) {
                    showError(error)
                } else {
                    renderList()
                }
            }
        })
    }

    /**
     * Public and reached from both the scroll listener and the adapter. It returns without a
     * request while the first page or another next page is loading, when no rows exist yet, or
     * when the loader reports no more pages.
     */
    fun loadMoreUsageDetails() {
        val loader = usageDataLoader ?: return
        if (isLoadingFirstPage || loader.isLoadingMore()) return
        if (messageBillItems.isEmpty() || !loader.hasMorePages()) return

        loadMoreFailed = false

        loader.loadNextPage(object : UsageDetailsDataLoader.LoadCallback {
            override fun onSuccess(bills: List<UserMessageBillItem>) {
                if (!isAdded || _binding == null) return
                // New rows are appended after the existing ones. The whole list is then
                // resubmitted as a fresh copy.
                messageBillItems.addAll(bills)
                renderList()
            }

            override fun onError(error: String) {
                if (!isAdded || _binding == null) return
                loadMoreFailed = true
                renderList()
            }
        })
        // Renders once more right after the request starts, so the footer is recomputed from the
        // loader's current state. Since renderList posts, this happens on a later frame.
        renderList()
    }

    /**
     * Plans are not reloaded here, so the discount text from the first load stays in place.
     */
    private fun refreshData() {
        loadSubscriptionData()
        loadUsageDetailsFirstPage()
    }

    // ==================== UI updates ====================

    private fun showLoading() {
        binding.usageDetailsRecycler.visibility = View.INVISIBLE
        binding.usageLoading.visibility = View.VISIBLE
        binding.usageEmptyView.visibility = View.GONE
        binding.usageErrorText.visibility = View.GONE
    }

    private fun showList() {
        binding.usageDetailsRecycler.visibility = View.VISIBLE
        binding.usageLoading.visibility = View.GONE
        binding.usageEmptyView.visibility = View.GONE
        binding.usageErrorText.visibility = View.GONE
    }

    private fun showEmpty() {
        binding.usageDetailsRecycler.visibility = View.GONE
        binding.usageLoading.visibility = View.GONE
        binding.usageEmptyView.visibility = View.VISIBLE
        binding.usageErrorText.visibility = View.GONE
    }

    private fun showError(errorMsg: String?) {
        binding.usageDetailsRecycler.visibility = View.GONE
        binding.usageLoading.visibility = View.GONE
        binding.usageEmptyView.visibility = View.GONE
        // A null message falls back to the generic usage error string.
        binding.usageErrorText.text = errorMsg ?: getString(R.string.subscription_usage_error)
        binding.usageErrorText.visibility = View.VISIBLE
    }

    /**
     * Posting defers submission until after the current pass, which matters when this is called
     * from onScrolled. _binding is re-checked because the view may be destroyed before the
     * runnable runs.
     */
    private fun renderList() {
        val recyclerView = _binding?.usageDetailsRecycler ?: return
        recyclerView.post {
            if (_binding == null) return@post
            messageBillAdapter?.submitList(
                messageBillItems.toList(),
                currentFooterState()
            )
            forceTraversal(recyclerView)
        }
    }

    /**
     * Derives the footer from four flags. A null loader counts as neither loading more nor having
     * more pages.
     */
    private fun currentFooterState(): UsageFooterState = UsageFooterStateResolver.resolve(
        messageBillItems.isNotEmpty(),
        usageDataLoader?.isLoadingMore() == true,
        loadMoreFailed,
        usageDataLoader?.hasMorePages() == true
    )

    /**
     * Marks the list and its ancestors as needing layout, up to MAX_PARENT_WALK views with the
     * list itself included. It then requests layout from the root and redraws, so the sheet
     * re-measures after the rows change.
     */
    private fun forceTraversal(recyclerView: RecyclerView) {
        var current: View? = recyclerView
        var depth = 0
        val maxDepth = MAX_PARENT_WALK
        while (current != null && depth < maxDepth) {
            current.forceLayout()
            current = current.parent as? View
            depth++
        }
        recyclerView.rootView.requestLayout()
        recyclerView.invalidate()
    }

    /**
     * Posted to the same view as renderList's runnable. When both are queued, the scroll runs
     * after the list submission.
     */
    private fun scrollListToTop() {
        val recyclerView = _binding?.usageDetailsRecycler ?: return
        recyclerView.post {
            if (_binding != null) {
                recyclerView.scrollToPosition(0)
            }
        }
    }

    /**
     * Does nothing without a context or clipboard service. Otherwise it copies the id as plain
     * text and confirms with a short toast.
     */
    private fun copyMessageId(messageId: String) {
        val ctx = context ?: return
        val clipboardManager = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        if (clipboardManager != null) {
            val clip = ClipData.newPlainText("messageId", messageId)
            clipboardManager.setPrimaryClip(clip)
            Toast.makeText(ctx, R.string.subscription_usage_message_id_copied, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Both info dialogs are the same fragment with a different argument, shown on
     * parentFragmentManager rather than as a child of this sheet.
     */
    private fun showCreditsInfoDialog() {
        CreditsInfoDialogFragment.newInstance(0)
            .showOnce(parentFragmentManager)
    }

    private fun showExtraCreditsInfoDialog() {
        CreditsInfoDialogFragment.newInstance(1)
            .showOnce(parentFragmentManager)
    }

    @SuppressLint("SetTextI18n")
    private fun updatePlanUI(payload: MembershipInfo) {
        currentPayload = payload
        val ctx = binding.root.context
        val textFormatter = UsageTextFormatter(ctx)
        val isGlobal = SubscriptionScope.currentScopeId() != null

        val memberSlot = CreditCalculator.memberSlot(payload)
        // In scoped mode, the total and the plan row both use the member slot, and the gift and
        // extra rows get a CreditSlot built from two zeros.
        val totalSlot = if (isGlobal) memberSlot else CreditCalculator.totalSlot(payload)
        val giftSlot = if (isGlobal) CreditCalculator.CreditSlot(0, 0) else CreditCalculator.giftSlot(payload)
        val agentSlot = if (isGlobal) memberSlot else CreditCalculator.agentSlot(payload)
        val extraSlot = if (isGlobal) CreditCalculator.CreditSlot(0, 0) else CreditCalculator.sumSlots(payload)

        // Plans without a name show "Free", which is substituted into the {{0}} placeholder of the
        // format string.
        val planName = payload.subscription?.planName ?: "Free"
        binding.tvPlanName.text = getString(R.string.accio_plan_name_format)
            .replace("{{0}}", planName)
        binding.tvTotalCredits.text = textFormatter.formatInteger(totalSlot.remaining)

        // Binds one credits row. The hint is hidden when null or empty. The info button appears
        // only when a handler is given, and its listener is cleared otherwise so a rebound row
        // keeps no stale handler.
        fun bindCreditsSection(
            layoutBinding: CreditsRowBinding,
            title: String,
            hint: String?,
            slot: CreditCalculator.CreditSlot,
            progressBarColorRes: Int,
            showPercent: Boolean,
            onInfoClick: (() -> Unit)?
        ) {
            layoutBinding.title.text = title
            if (!hint.isNullOrEmpty()) {
                layoutBinding.hint.visibility = View.VISIBLE
                layoutBinding.hint.text = hint
            } else {
                layoutBinding.hint.visibility = View.GONE
            }

            if (onInfoClick != null) {
                layoutBinding.infoButton.visibility = View.VISIBLE
                layoutBinding.infoButton.setImageResource(R.drawable.ic_info)
                layoutBinding.infoButton.setOnClickListener { onInfoClick() }
            } else {
                layoutBinding.infoButton.visibility = View.GONE
                layoutBinding.infoButton.setOnClickListener(null)
            }

            layoutBinding.pbSectionProgress.progress = slot.usedPercent
            applyProgressColor(layoutBinding.pbSectionProgress, progressBarColorRes)
            layoutBinding.usedValue.text = textFormatter.formatInteger(slot.used)
            // Example: used 300 and total 1000 render as "300" and " / 1000", each formatted by
            // the formatter.
            layoutBinding.totalValue.text = " / " + textFormatter.formatInteger(slot.total)
            if (showPercent) {
                layoutBinding.percentText.visibility = View.VISIBLE
                layoutBinding.percentText.text =
                    " " + getString(R.string.accio_plan_credits_used_percent)
                        .replace("{{0}}", slot.usedPercent.toString())
            } else {
                layoutBinding.percentText.visibility = View.GONE
            }
            layoutBinding.remainingValue.text = textFormatter.formatInteger(slot.remaining)
            // The left label is hidden when its string resource trims to empty.
            val leftLabelText = getString(R.string.accio_credits_left_label).trim()
            if (leftLabelText.isEmpty()) {
                layoutBinding.leftLabel.visibility = View.GONE
            } else {
                layoutBinding.leftLabel.visibility = View.VISIBLE
                layoutBinding.leftLabel.text = leftLabelText
            }
        }

        // With thresholds of 60 and 85, a row at 72% uses the near-limit colour, 85% or above uses
        // critical, and 59% or below uses normal.
        fun progressColor(percent: Int): Int = when {
            percent >= PLAN_CRITICAL_PERCENT ->
                R.color.accio_credits_progress_critical
            percent >= PLAN_NEAR_LIMIT_PERCENT ->
                R.color.accio_credits_progress_near_limit
            else -> R.color.accio_credits_progress_normal
        }

        // When the formatted reset date is null or empty, the plan row shows no hint.
        val resetAt = planResetTimestamp(payload)
        val resetText = textFormatter.formatLocalDate(resetAt)
        bindCreditsSection(
            layoutBinding = binding.layoutPlanCredits,
            title = getString(R.string.accio_plan_credits),
            hint = if (resetText.isNullOrEmpty()) null
            else getString(R.string.accio_credits_reset_on)
                .replace("{{0}}", resetText),
            slot = agentSlot,
            progressBarColorRes = progressColor(agentSlot.usedPercent),
            showPercent = true,
            onInfoClick = null
        )
        // The extra and daily rows use a fixed colour whatever their percentage, and they hide the
        // percent text.
        bindCreditsSection(
            layoutBinding = binding.layoutExtraCredits,
            title = getString(R.string.accio_extra_credits),
            hint = null,
            slot = extraSlot,
            progressBarColorRes = R.color.accio_on_primary,
            showPercent = false,
            onInfoClick = { showExtraCreditsInfoDialog() }
        )
        bindCreditsSection(
            layoutBinding = binding.layoutDailyRefreshCredits,
            title = getString(R.string.accio_daily_refresh_credits),
            hint = getString(R.string.accio_credits_daily_reset),
            slot = giftSlot,
            progressBarColorRes = R.color.accio_on_primary,
            showPercent = false,
            onInfoClick = null
        )

        // All three rows are bound before their visibility is decided from each slot's shouldShow,
        // so hidden rows still hold current values.
        binding.layoutPlanCredits.root.visibility =
            if (agentSlot.shouldShow) View.VISIBLE else View.GONE
        binding.layoutExtraCredits.root.visibility =
            if (extraSlot.shouldShow) View.VISIBLE else View.GONE
        binding.layoutDailyRefreshCredits.root.visibility =
            if (giftSlot.shouldShow) View.VISIBLE else View.GONE

        // Buttons are updated last, once the plan UI reflects the payload.
        updateUpgradeButton(payload)
    }

    /**
     * mutate keeps the tint from spreading to other bars that share the drawable's state. A
     * progress drawable that is not a LayerDrawable is left untinted.
     */
    private fun applyProgressColor(progressBar: ProgressBar, @androidx.annotation.ColorRes colorRes: Int) {
        val color = ContextCompat.getColor(progressBar.context, colorRes)
        val drawable = progressBar.progressDrawable?.mutate() as? LayerDrawable ?: return
        val progressLayer = drawable.findDrawableByLayerId(android.R.id.progress)
        progressLayer?.setTint(color)
        progressBar.progressDrawable = drawable
    }

    // Prefers the agent credit quota reset time, then the agent quota one, then the entitlement's own.
    private fun planResetTimestamp(payload: MembershipInfo): Long {
        // No entitlement gives 0. Candidates that are zero or negative are skipped. Example: a
        // credit quota reset of 0 and an agent quota reset of 500 return 500.
        val entitlement = payload.entitlement ?: return 0L
        entitlement.agentCreditQuota?.resetTimestamp?.takeIf { it > 0L }?.let { return it }
        entitlement.agentQuota?.resetTimeSeconds?.takeIf { it > 0L }?.let { return it }
        return entitlement.resetTimestamp
    }

    private fun updateUpgradeButton(payload: MembershipInfo) {
        // Buttons are configured only when the bottom actions are visible, that is, when there is
        // no scope.
        if (!updateBottomActionsVisibility()) return

        val subscription = payload.subscription
        val planType = subscription?.planType
        val billingCycle = subscription?.billingCycle
        val isUpgradeEnabled = subscription?.supportUpgrade == true

        // When upgrading is not supported, both buttons are hidden whatever the plan.
        if (!isUpgradeEnabled) {
            binding.btnUpgrade.visibility = View.GONE
            hideUpgradeToAnnuallyButton()
            return
        }

        when {
            // Free users are checked before the plan type. Plan types match case-insensitively,
            // and any other type, null included, gets the generic upgrade text.
            payload.isFreeUser -> {
                handleFreeUserButtons(payload)
            }

            planType.equals("BASIC", ignoreCase = true) -> {
                handleStarterUserButtons(billingCycle)
            }

            planType.equals("PRO", ignoreCase = true) -> {
                handleProUserButtons(billingCycle)
            }

            planType.equals("ELITE", ignoreCase = true) -> {
                handleEliteUserButtons(billingCycle)
            }

            planType.equals("ULTRA", ignoreCase = true) -> {
                handleUltraUserButtons(billingCycle)
            }

            else -> {
                binding.btnUpgrade.text = getString(R.string.subscription_upgrade)
                binding.btnUpgrade.visibility = View.VISIBLE
                hideUpgradeToAnnuallyButton()
            }
        }
    }

    /**
     * A blank scope id counts the same as no scope. Returns whether the bottom actions are shown.
     */
    private fun updateBottomActionsVisibility(): Boolean {
        val scopeId = SubscriptionScope.currentScopeId()
        val noScope = scopeId == null || scopeId.isBlank()
        binding.bottomActionsContainer.visibility = if (noScope) View.VISIBLE else View.GONE
        return noScope
    }

    private fun handleFreeUserButtons(payload: MembershipInfo) {
        val upgradeBtn = payload.upgradeBtn
        val normalText = upgradeBtn?.guideText
        val trialText = upgradeBtn?.freeTrialGuideText
        val buttonText = when {
            // The trial text wins only for free-trial users whose trial text is non-empty.
            // Otherwise the guide text is used, or the default upgrade string when that is empty.
            payload.isFreeTrailUser && !trialText.isNullOrEmpty() -> trialText
            normalText.isNullOrEmpty() -> getString(R.string.subscription_upgrade)
            else -> normalText
        }

        binding.btnUpgrade.text = buttonText
        binding.btnUpgrade.visibility = View.VISIBLE
        hideUpgradeToAnnuallyButton()
    }

    private fun handleStarterUserButtons(billingCycle: String?) {
        // A null or non-monthly cycle hides the annual option. A monthly cycle shows it next to
        // the primary button.
        val isMonthly = "MONTHLY".equals(billingCycle, ignoreCase = true)
        binding.btnUpgrade.text = getString(R.string.accio_subscription_upgrade_pro)
        binding.btnUpgrade.visibility = View.VISIBLE

        if (isMonthly) {
            showUpgradeToAnnuallyButton()
        } else {
            hideUpgradeToAnnuallyButton()
        }
    }

    private fun handleProUserButtons(billingCycle: String?) {
        // Same cycle rule as the starter plan, with the primary button offering the next tier.
        val isMonthly = "MONTHLY".equals(billingCycle, ignoreCase = true)
        binding.btnUpgrade.text = getString(R.string.accio_subscription_upgrade_elite)
        binding.btnUpgrade.visibility = View.VISIBLE

        if (isMonthly) {
            showUpgradeToAnnuallyButton()
        } else {
            hideUpgradeToAnnuallyButton()
        }
    }

    private fun handleEliteUserButtons(billingCycle: String?) {
        val isMonthly = "MONTHLY".equals(billingCycle, ignoreCase = true)
        // When the runtime-context flag is set, both cycles show the ultra upgrade text, and the
        // annual option is added only for monthly plans.
        if (SourcingBase.getInstance().runtimeContext.isAccioCnApp) {
            if (isMonthly) {
                binding.btnUpgrade.text = getString(R.string.accio_subscription_upgrade_ultra)
                binding.btnUpgrade.visibility = View.VISIBLE
                showUpgradeToAnnuallyButton()
            } else {
                binding.btnUpgrade.text = getString(R.string.accio_subscription_upgrade_ultra)
                binding.btnUpgrade.visibility = View.VISIBLE
                hideUpgradeToAnnuallyButton()
            }
            return
        }

        // Otherwise, a monthly elite plan hides the primary button and restyles the annual button
        // with the primary background and text colour.
        if (isMonthly) {
            binding.btnUpgrade.visibility = View.GONE
            showUpgradeToAnnuallyButton()
            binding.btnUpgradeToAnnually.setBackgroundResource(R.drawable.subscription_upgrade_button_background)
            binding.btnUpgradeToAnnually.setTextColor(AppUtils.getColorSafe(R.color.accio_inverse_on))
        } else {
            // A non-monthly elite plan shows the invite text on the primary button.
            binding.btnUpgrade.text = getString(R.string.invite_friends_earn_credits)
            binding.btnUpgrade.visibility = View.VISIBLE
            hideUpgradeToAnnuallyButton()
        }
    }

    private fun handleUltraUserButtons(billingCycle: String?) {
        val isMonthly = "MONTHLY".equals(billingCycle, ignoreCase = true)
        // Same monthly and non-monthly split as the elite branch without the flag, but non-monthly
        // plans keep the generic upgrade text.
        if (isMonthly) {
            binding.btnUpgrade.visibility = View.GONE
            showUpgradeToAnnuallyButton()
            binding.btnUpgradeToAnnually.setBackgroundResource(R.drawable.subscription_upgrade_button_background)
            binding.btnUpgradeToAnnually.setTextColor(AppUtils.getColorSafe(R.color.accio_inverse_on))
        } else {
            binding.btnUpgrade.text = getString(R.string.subscription_upgrade)
            binding.btnUpgrade.visibility = View.VISIBLE
            hideUpgradeToAnnuallyButton()
        }
    }

    private fun showUpgradeToAnnuallyButton() {
        binding.btnUpgradeToAnnually.visibility = View.VISIBLE
        // The badge is refreshed whenever the button becomes visible, so text loaded earlier
        // appears now.
        updateSaveBadge()
    }

    private fun hideUpgradeToAnnuallyButton() {
        binding.btnUpgradeToAnnually.visibility = View.GONE
        // Hiding the annual button also hides its badge.
        binding.tvSaveBadge.visibility = View.GONE
    }

    private fun updateSaveBadge() {
        // The badge is shown only when the discount text is non-empty.
        if (!TextUtils.isEmpty(annuallyDiscountText)) {
            binding.tvSaveBadge.visibility = View.VISIBLE
            binding.tvSaveBadge.text = annuallyDiscountText
        } else {
            binding.tvSaveBadge.visibility = View.GONE
        }
    }

    private fun handlePrimaryButtonClick() {
        // Without an activity or a loaded payload, the click is ignored and the sheet stays open.
        val activity = activity ?: return
        val payload = currentPayload ?: return
        // The sheet is dismissed whether or not the subscription page was opened.
        if (payload.subscription?.supportUpgrade == true) {
            MemberInterface.getInstance().openSubscriptionPage(activity, "current_plan_detail")
        }
        dismiss()
    }

    private fun handleUpgradeToAnnuallyClick() {
        val activity = activity ?: return

        // Tracking happens before navigation, with an empty parameter map.
        UtTrackManager.trackClick(":::accio_pricing.upgrade_annually_clk", HashMap())

        // Each click passes a newly generated random UUID string.
        SourceGate.openSubscriptionEntryUpgrade(
            activity,
            "current_plan_detail_annually",
            UUID.randomUUID().toString(),
            true
        )

        dismiss()
    }

    companion object {
        /**
         * Used by forceTraversal and progressColor respectively.
         */
        private const val MAX_PARENT_WALK = 10
        private const val PLAN_NEAR_LIMIT_PERCENT = 60
        private const val PLAN_CRITICAL_PERCENT = 85

        @JvmStatic
        fun newInstance(): UsagePlanDialogFragment {
            return UsagePlanDialogFragment()
        }
    }

    /**
     * Checking both the tag in the manager and isAdded keeps repeated taps from stacking duplicate
     * sheets.
     */
    fun showOnce(fragmentManager: FragmentManager) {
        if (fragmentManager.findFragmentByTag("UsagePlanDialog") != null || isAdded) return
        show(fragmentManager, "UsagePlanDialog")
    }
}
