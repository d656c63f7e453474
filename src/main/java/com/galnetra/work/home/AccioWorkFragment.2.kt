package com.galnetra.work.home

import android.alibaba.support.base.fragment.ParentBaseFragment
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat
import com.galnetra.android.app.R
import com.galnetra.work.aichat.route.AIChatRoute
import com.galnetra.work.home.dialog.WorkEnvironmentController
import com.galnetra.work.home.promotions.HomeTaskCardsSheet
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.view.ShadowContainer
import com.galnetra.work.widget.ComposeAttachmentItem
import com.galnetra.work.widget.ComposeBar
import kotlin.jvm.internal.Ref
import unnamed.AgentTypeRules
import unnamed.AppSpaceManager
import unnamed.AppSpaceState
import unnamed.AttributionLogger
import unnamed.CatalogItem
import unnamed.MobileBindHomeGateState
import unnamed.Sample
import unnamed.SessionHolder
import unnamed.SidebarManager

class AccioWorkFragment : ParentBaseFragment(), AccioWorkHomeController {

    internal lateinit var composeBar: ComposeBar
    internal var environmentController: WorkEnvironmentController? = null
    private var assistantHero: OverflowNestedScrollView? = null
    private lateinit var agentDesc: TextView
    private lateinit var recommendedQueryContainer: LinearLayout

    private lateinit var dailyCreditsBanner: ShadowContainer

    private var dailyCreditsBannerAnimator: ValueAnimator? = null
    private var isDailyCreditsBannerDismissing = false
    internal var isHomeVisibleByHost: Boolean? = null
    internal var homeTaskSheet: HomeTaskCardsSheet? = null

    internal var recommendedQueryAnimationGeneration = 0

    internal val pendingAttachments: MutableList<ComposeAttachmentItem> = mutableListOf()
    private var agentLayoutInitialized = false
    private var usesRedesignedAgentLayout = false
    private lateinit var mobileBindGateState: MobileBindHomeGateState
    private var attributionSelectionOwned = false

    private var pendingSubmit: PendingSubmit? = null

    /**
     * Animations count as off only when the animator duration scale is zero. Before API 26 the
     * scale is read from global settings, and if that read fails motion is treated as enabled.
     */
    private fun agentMotionEnabled(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ValueAnimator.areAnimatorsEnabled()
        }
        return runCatching {
            Settings.Global.getFloat(
                requireContext().contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f
            ) > 0f
        }.getOrDefault(true)
    }

    internal fun allowHomeAfterMobileBind(accountId: String) {
        mobileBindGateState = mobileBindGateState.withPassedAccountId(accountId)
        presentLoginSpaceSelectionIfNeeded()
        continueHomeAfterMobileBindCheck()
        requestDailyCreditsBannerIfNeeded()
    }

    private fun animateDailyCreditsBannerDisappearance() {
        // Read the position and alpha before cancelling, so the dismissal starts from where the
        // banner is on screen and not from whatever state the cancel leaves.
        val beginCancelTranslationY = dailyCreditsBanner.translationY
        val beginCancelAlpha = dailyCreditsBanner.alpha
        cancelDailyCreditsBannerAnimation()
        isDailyCreditsBannerDismissing = true
        dailyCreditsBanner.isEnabled = false
        // The banner slides 16dp upward while it fades.
        val hiddenTranslationY = -dp(16).toFloat()
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 240L
            // Keep the close motion monotonic.
            interpolator = PathInterpolator(0.4f, 0f, 1f, 1f)
            addUpdateListener { animator ->
                val progress = animator.animatedValue as Float
                // Linear blend from the captured start. With a start of 0 and a target of -48px
                // (16dp at density 3), progress 0.5 gives -24px and the alpha drops from 1 to 0.5.
                dailyCreditsBanner.translationY = beginCancelTranslationY +
                    (hiddenTranslationY - beginCancelTranslationY) * progress
                dailyCreditsBanner.alpha = beginCancelAlpha * (1f - progress)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // onAnimationEnd also fires on cancel. If this animator has been replaced, the
                    // hide must not be completed from the stale one.
                    if (dailyCreditsBannerAnimator !== animation) return
                    dailyCreditsBannerAnimator = null
                    completeDailyCreditsBannerHiding()
                }
            })
        }
        // Put back the captured translation in case the cancel moved the banner.
        dailyCreditsBanner.translationY = beginCancelTranslationY
        dailyCreditsBannerAnimator = animator
        animator.start()
    }

    private fun animateRecommendedQueryRow(
        row: RecommendedQueryRow,
        sample: Sample,
        index: Int,
        isNewRow: Boolean = false,
    ) {
        val textContainer = row.getChildAt(1) as? FrameLayout ?: return
        val textView = textContainer.getChildAt(0) as? TextView ?: return
        // Captured so that any later bump of the generation makes this row's pending work stale.
        val generation = recommendedQueryAnimationGeneration
        row.contentDescription = sample.resolveDisplayText()
        row.setOnClickListener {
            applyOnboardingSample(sample, null, -1, index)
        }
        // The click listener is attached, but from this point the row takes no clicks.
        row.isClickable = false
        if (isNewRow) {
            row.alpha = 0f
        }

        // The row has no final layout yet. Defer to a layout listener that carries the same
        // generation.
        if (!ViewCompat.isLaidOut(row) || row.isLayoutRequested) {
            row.addOnLayoutChangeListener(
                RecommendedQueryLayoutListener(generation, this, row, index, textView, sample)
            )
            return
        }

        // A newer pass has started, so this row is left to that pass.
        if (generation != recommendedQueryAnimationGeneration) return
        // Staggered fade-out. Row 2 waits 110ms, fades for 65ms, then the reveal runnable swaps in
        // the sample.
        row.animate()
            .alpha(0f)
            .setDuration(65L)
            .setStartDelay(index * 55L)
            .withEndAction(
                RecommendedQueryRevealRunnable(generation, this, textView, sample, row)
            )
            .start()
    }

    private fun Uri.Builder.appendAgentSnapshot(agent: AgentVO?): Uri.Builder {
        // A null agent leaves the builder unchanged. Blank fields below are skipped instead of
        // being sent as empty parameters.
        if (agent == null) return this
        AIChatRoute.appendAgentParams(this, agent)
        if (!agent.name.isBlank()) {
            appendQueryParameter("agentName", agent.name)
        }
        agent.avatar?.takeUnless { it.isBlank() }?.let {
            appendQueryParameter("agentAvatar", it)
        }
        agent.avatarUrl?.takeUnless { it.isBlank() }?.let {
            appendQueryParameter("agentAvatarUrl", it)
        }
        agent.agentType?.takeUnless { it.isBlank() }?.let {
            appendQueryParameter("agentType", it)
        }
        return this
    }

    private fun applyAgentLayout(redesigned: Boolean) {
        assistantHero ?: return
        // The first call always applies. Later calls do work only when the layout mode actually
        // changes.
        if (agentLayoutInitialized && usesRedesignedAgentLayout == redesigned) return
        agentLayoutInitialized = true
        usesRedesignedAgentLayout = redesigned
        agentDesc.apply {
            // The double negation reduces to isNullOrBlank, so the description is GONE when
            // redesigned or when it has no text.
            visibility = if (redesigned || agentDesc.text.isNullOrBlank().not().not()) View.GONE else View.VISIBLE
            gravity = Gravity.START
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.accio_on_secondary))
            TextViewCompat.setLineHeight(this, dp(21))
        }
        recommendedQueryContainer.visibility = if (redesigned) View.VISIBLE else View.GONE
    }

    internal fun applyAttributionAgentDecisionIfReady() {
        // Once this fragment owns the attribution selection, no further decisions are applied
        // here.
        if (!isAdded || view == null || attributionSelectionOwned) return
        rememberPendingLinkSelectionRevisions()
        val current = attributionDecisionStore.currentDecision() ?: return
        // Each gate below only logs a waiting reason and returns, leaving the decision for a later
        // call.
        if (
            !isResumed ||
            isHidden ||
            isHomeVisibleByHost == false ||
            !isVisible ||
            view?.isShown != true ||
            activity?.hasWindowFocus() != true ||
            (activity?.let { SidebarManager.isSidebarVisible(it) } == true)
        ) {
            AttributionLogger.logWithLink("home_gate", current.traceId, "result=waiting reason=home_not_interactive")
            return
        }

        val eventAccountId = SessionHolder.session.accountId ?: run {
            AttributionLogger.logWithLink(
                "home_gate",
                current.traceId,
                "result=waiting reason=account_unavailable",
            )
            return
        }
        if (!isLoggedIn() || !isHomeTaskLoginFlowComplete()) {
            AttributionLogger.logWithLink(
                "home_gate",
                current.traceId,
                "result=waiting reason=login_incomplete",
            )
            return
        }
        if (viewModel.linkType.value != RcLinkType.VPS) {
            AttributionLogger.logWithLink(
                "home_gate",
                current.traceId,
                "result=waiting reason=not_vps",
            )
            return
        }
        val eventSpaceKey = confirmedAttributionSpaceKey(eventAccountId) ?: run {
            AttributionLogger.logWithLink(
                "home_gate",
                current.traceId,
                "result=waiting reason=space_unconfirmed",
            )
            return
        }
        if (pendingSubmit != null) {
            AttributionLogger.logWithLink(
                "home_gate",
                current.traceId,
                "result=waiting reason=pending_user_submit",
            )
            // A submit the user started counts as intervention against attribution.
            markAttributionUserIntervention()
            return
        }

        // Re-read the decision now that the account and space are confirmed.
        val decision = nextEligibleAttributionDecision(eventAccountId, eventSpaceKey) ?: return
        // A null account or space on the decision matches any. A non-null one must equal the
        // confirmed value.
        if (decision.accountId != null && decision.accountId != eventAccountId) {
            AttributionLogger.logWithLink(
                "home_gate",
                decision.traceId,
                "result=waiting reason=account_mismatch",
            )
            return
        }
        if (decision.spaceKey != null && decision.spaceKey != eventSpaceKey) {
            AttributionLogger.logWithLink(
                "home_gate",
                decision.traceId,
                "result=waiting reason=space_mismatch",
            )
            return
        }

        val bound = attributionDecisionStore.bindScope(
            decision.linkId,
            eventAccountId,
            eventSpaceKey,
        ) ?: run {
            AttributionLogger.logFailure("home_gate", "result=rejected reason=bind_scope_failed")
            return
        }
        // The history entry is added only when the store newly marks it pending, which avoids
        // duplicate optimistic rows.
        if (attributionDecisionStore.markHistoryPending(bound.linkId, eventAccountId, eventSpaceKey)) {
            viewModel.attributionHistory.addOptimistic(bound)
        }
        // Throws if the space state is not an AppSpaceState.
        val requestedSpaceId = (AppSpaceManager.state.value as AppSpaceState).spaceId

        val authorizedSelection = AgentHomeSelector.AttributedHomeSelection(
            bound.agentType,
            eventAccountId,
            eventSpaceKey,
            requestedSpaceId,
            bound.linkId,
            bound.autoSubmit,
            if (bound.usesSelectedAgent) viewModel.selectedAgentIds[bound.linkId] else null,
        )
        // Intervention is either scoped to this space or account-wide, both under "vps".
        val userIntervened = attributionDecisionStore.hasSpaceIntervention(
            eventAccountId,
            "vps",
            eventSpaceKey,
        ) || attributionDecisionStore.hasAccountIntervention(eventAccountId, "vps")
        if (authorizedSelection.shouldDefer(userIntervened, viewModel.agentSelection)) {
            AttributionLogger.logWithLink(
                "home_gate",
                bound.traceId,
                "result=waiting reason=user_intervened agentType=${bound.agentType}",
            )
            return
        }
        // Auto-submit waits while the user has a draft, attachments, an open sheet or dialog, a
        // back stack entry, or a finishing activity, so nothing the user is doing gets replaced.
        if (
            bound.autoSubmit &&
            (
                !composeBar.text.isBlank() ||
                    pendingAttachments.isNotEmpty() ||
                    homeTaskSheet != null ||
                    environmentController?.isShowing() == true ||
                    parentFragmentManager.backStackEntryCount > 0 ||
                    requireActivity().isFinishing
                )
        ) {
            AttributionLogger.logWithLink(
                "home_gate",
                decision.traceId,
                "result=waiting reason=ui_busy",
            )
            return
        }

        // Without auto-submit, only the agent selection is applied and no chat is opened.
        if (!bound.autoSubmit) {
            setPendingAttributedHomeSelection(authorizedSelection)
            applyPendingAttributedHomeSelectionIfReady()
            return
        }

        // Auto-submit needs a non-blank query. Otherwise the decision is rejected.
        val query = bound.query
            ?.takeUnless { it.isBlank() }
            ?: run {
                AttributionLogger.logFailure("home_gate", "result=rejected reason=query_missing")
                return
            }
        // If the opening cannot be claimed for this link, account and space, nothing is opened.
        if (!attributionDecisionStore.claimOpening(bound.linkId, eventAccountId, eventSpaceKey)) return

        viewModel.applyAttributedSelection(authorizedSelection)
        setPendingAttributedHomeSelection(authorizedSelection)
        applyPendingAttributedHomeSelectionIfReady()
        try {
            AttributionLogger.logEvent(
                "chat_open",
                "result=dispatch agentType=${bound.agentType} queryLength=${query.length}",
            )
            openChat(
                ChatLaunch.OpenChat(
                    line1 = query,
                    envCode = RcLinkType.VPS,
                    line2 = null,
                    line3 = null,
                    specId = getString(R.string.work_sidebar_tab_cloud),
                    catalogItem = CatalogItem.defaultItem(),
                    fromAttribution = true,
                    agentType = bound.agentType,
                    accountId = eventAccountId,
                    spaceKey = eventSpaceKey,
                    homeAbTestId = bound.linkId,
                    requestedSpaceId = requestedSpaceId,
                )
            )
        } catch (exception: Exception) {
            // Give the claimed opening back so a later call can try again.
            releaseAttributedOpening()
            AttributionLogger.logFailure(
                "chat_open",
                "result=failed reason=navigation_failed " +
                    "errorType=${exception.javaClass.simpleName}",
            )
        }
    }

    private fun applyHomeTitleLayout(root: View, agent: AgentVO) {
        val showsGenericTitle = AgentTypeRules.showsGenericTitle(agent.agentType)
        val promptView = root.findViewById<View>(R.id.accio_work_help_prompt)
        // INVISIBLE keeps the prompt's space, so the layout does not shift between title modes.
        promptView.visibility = if (showsGenericTitle) View.INVISIBLE else View.VISIBLE
        if (!showsGenericTitle) {
            root.findViewById<View>(R.id.accio_work_conversation_option_shadow).visibility = View.INVISIBLE
        }
    }

    private fun applyInsets(view: View) {
        val topBar = view.findViewById<View>(R.id.accio_work_top_bar)
        val hero = view.findViewById<View>(R.id.accio_work_assistant_hero)
        val composeBar = composeBar
        val baseBottomPadding = resources.getDimensionPixelSize(R.dimen.work_compose_screen_bottom_spacing)
        // Shared between the footer callback and the insets listener.
        val lastBottomLayout = Ref.ObjectRef<Int?>()
        composeBar.setOnHomeFooterLayoutChanged {
            applyInsetsUpdateBottomLayout(composeBar, baseBottomPadding, lastBottomLayout, view, hero)
        }
        // Apply once now, before any insets are dispatched.
        applyInsetsUpdateBottomLayout(composeBar, baseBottomPadding, lastBottomLayout, view, hero)
        initKeyboardVisibilityTracking(view, hero)

        ViewCompat.setOnApplyWindowInsetsListener(
            view,
        ) { _, insets ->
            val systemBars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.ime()
            )
            topBar.setPadding(
                topBar.paddingLeft,
                systemBars.top,
                topBar.paddingRight,
                topBar.paddingBottom,
            )
            applyInsetsUpdateBottomLayout(composeBar, baseBottomPadding, lastBottomLayout, view, hero)
            // Insets are returned unconsumed so child views still receive them.
            insets
        }
        // Forces a dispatch so the listener runs for the current window state.
        ViewCompat.requestApplyInsets(view)
    }

}
