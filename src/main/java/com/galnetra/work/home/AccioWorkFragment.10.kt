package com.galnetra.work.home

import android.alibaba.member.base.MemberInterface
import android.alibaba.support.base.fragment.ParentBaseFragment
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import com.galnetra.android.app.R
import com.galnetra.work.home.widget.HomeAgentContentTransition
import com.galnetra.work.mobilebind.MobileBindPresentationMessage
import com.galnetra.work.mobilebind.WorkMobileBindDialog
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.view.ShadowContainer
import com.galnetra.work.session.AccioWorkServices
import com.galnetra.work.widget.ComposeExtraAction
import com.taobao.orange.OrangeConfig
import android.nirvana.core.bus.route.RouteConfig
import kotlinx.coroutines.launch
import unnamed.Analytics
import unnamed.MobileBindHomeGateState
import unnamed.MobileBindRegionChecker
import unnamed.OnboardingCategory
import unnamed.PromotionTopRight
import unnamed.SessionHolder
import unnamed.SidebarManager
import unnamed.UpgradeNavigator
import unnamed.UtTrackManager

class AccioWorkFragment : ParentBaseFragment(), AccioWorkHomeController {

    private lateinit var assistantHero: OverflowNestedScrollView
    private var conversationOptionEntry: View? = null
    private lateinit var dailyCreditsBanner: ShadowContainer
    private var dailyCreditsVisibilityAccountId: String? = null
    private var homePreparedAccountId: String? = null
    private var homeSpacePresentationAccountId: String? = null
    private var homeSpaceSelectionPending = false
    private var isCategoryQueryListDismissed = false
    internal var isHomeVisibleByHost: Boolean? = null
    internal var isHomeVoiceInputVisible = false

    private var keyboardDecorView: View? = null
    private var keyboardLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var keyboardFocusListener: ViewTreeObserver.OnWindowFocusChangeListener? = null
    private var imeVisibleFromVisibleFrame: Boolean = false
    private var imeVisibleFromInsets: Boolean = false
    private var mobileBindPresentTicks = 0
    internal var mobileBindSheet: WorkMobileBindDialog? = null
    private var pendingMobileBindAccountId: String? = null
    private var pendingResumeRetryCount = 0
    private var pendingSubmit: PendingSubmit? = null
    private var promotionTopRight: PromotionTopRight? = null
    private var selectedOnboardingCategoryIndex: Int? = null
    private var onboardingCategories: List<OnboardingCategory> = emptyList()
    private var mobileBindGateState: MobileBindHomeGateState = MobileBindHomeGateState()

    /**
     * Polls every 250 ms until the mobile-bind sheet can be shown for the account that asked for
     * it. It stops quietly if the view is gone or a sheet is already showing. It drops the request
     * if the user logged out or switched accounts in the meantime.
     */
    private val mobileBindPresentPoll: Runnable = Runnable {
        val pendingAccountId = pendingMobileBindAccountId
        val root = view
        if (pendingAccountId == null || root == null) return@Runnable
        if (mobileBindSheet?.isShowing == true) return@Runnable
        if (isLoggedIn() && mobileBindAccountId() == pendingAccountId) {
            if (canPresentMobileBind()) {
                presentMobileBindIfNeeded(pendingAccountId)
                return@Runnable
            }
            // 40 ticks of 250 ms give about 10 seconds of fast polling. After that, presentation
            // goes back to schedulePendingMobileBindPresent instead of looping here.
            if (++mobileBindPresentTicks < 40) {
                root.postDelayed(mobileBindPresentPoll, 250L)
                return@Runnable
            }
            schedulePendingMobileBindPresent()
            return@Runnable
        }
        pendingMobileBindAccountId = null
    }

    companion object {
        fun newInstance(): AccioWorkFragment = AccioWorkFragment()
    }

    private fun onEnvironmentClick(v: View) {
        Analytics.trackEvent(
            ":::accio_input.environment_clk",
            2101,
            mapOf(
                "entrySource" to "home",
                "isLoggedIn" to isLoggedIn().toString(),
                "rcLinkType" to viewModel.linkTypeFlow.value.name
            )
        )
        if (!requireLoginForHomeAction("environment")) return
        showEnvironmentSheet()
    }

    private fun onHeaderSignInClick(v: View) {
        openWorkHomeSignIn(scene = "header")
    }

    private fun onCreditClick(view: View) {
        val attached = activity ?: return
        MemberInterface.getInstance().openCreditsPage(attached, "work_home_header")
        UtTrackManager.trackClick(":::accio_page.credit_clk")
    }

    private fun onUpgradeClick(view: View) {
        val activity = activity ?: return
        val promo = promotionTopRight
        // A promotion's jump URL takes precedence over the default upgrade page, and its click is
        // tracked with the campaign id.
        if (promo != null) {
            UtTrackManager.trackClick(
                ":::accio_page.upgrade_clk",
                mapOf("campaignId" to promo.campaignId.orEmpty(), "promo" to "1")
            )
            RouteConfig.instance().router().jumpPage(activity, promo.jumpUrl)
            return
        }
        UpgradeNavigator.open(activity)
        UtTrackManager.trackClick(":::accio_page.upgrade_clk")
    }

    /**
     * Existing listeners are removed first, so repeated calls never stack observers on the decor
     * view.
     */
    private fun initKeyboardVisibilityTracking(root: View, assistantHero: View) {
        removeKeyboardVisibilityTracking()
        val window = requireActivity().window
        val decor = window.decorView
        // The keyboard counts as shown once it covers more than this share of the window.
        val ratioThreshold = 0.15f

        val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val visibleFrame = Rect()
            decor.getWindowVisibleDisplayFrame(visibleFrame)
            // Example: with a decor height of 2000 px the threshold is 300 px. A visible frame
            // ending at 1200 gives 800 px, which counts as keyboard shown.
            val keyboardHeight = decor.height - visibleFrame.bottom
            val threshold = (decor.height * ratioThreshold).toInt()
            // Without window focus, for instance under a dialog, the keyboard is not treated as
            // belonging to this screen.
            val isVisible = decor.hasWindowFocus() && keyboardHeight > threshold
            // Hero visibility is updated only when the frame-based flag actually changes.
            if (isVisible == imeVisibleFromVisibleFrame) return@OnGlobalLayoutListener
            imeVisibleFromVisibleFrame = isVisible
            updateAssistantHeroVisibility(assistantHero)
        }

        // Losing focus clears both keyboard flags. Insets are then requested again so the
        // inset-based flag is derived anew once focus returns.
        val focusChangeListener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
            if (!hasFocus) {
                imeVisibleFromInsets = false
                imeVisibleFromVisibleFrame = false
                updateAssistantHeroVisibility(assistantHero)
            }
            ViewCompat.requestApplyInsets(root)
        }

        keyboardDecorView = decor
        keyboardLayoutListener = layoutListener
        keyboardFocusListener = focusChangeListener
        decor.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        decor.viewTreeObserver.addOnWindowFocusChangeListener(focusChangeListener)
    }

    internal fun initReferencedPluginIdsForAgent(agent: AgentVO) {
        // A null or blank agent id leaves plugin ids untouched.
        val agentId = agent.id.orEmpty().takeIf { it.isNotBlank() } ?: return
        viewModel.initReferencedPluginIds(agentId)
    }

    private fun isDailyCreditsHomeSurfaceActive(): Boolean {
        val activity = activity ?: return false
        val root = view ?: return false
        // A null host visibility counts as visible; only an explicit false hides it.
        return isHomeVisibleByHost != false &&
                isAdded &&
                isResumed &&
                isVisible &&
                !isHidden &&
                root.isAttachedToWindow &&
                root.isShown &&
                !SidebarManager.isSidebarVisible(activity)
    }

    private fun isDailyCreditsHomeVisible(): Boolean {
        val activity = activity ?: return false
        return isDailyCreditsHomeSurfaceActive() && activity.hasWindowFocus()
    }

    internal fun isHomeKeyboardVisible(): Boolean {
        val activity = activity ?: return false
        return activity.hasWindowFocus() && (imeVisibleFromInsets || imeVisibleFromVisibleFrame)
    }

    private fun isHomePreparedForResume(): Boolean {
        return isLoggedIn() && homePreparedAccountId != null
    }

    /**
     * Every step must pass: a non-blank account with no pending login, home space presented for
     * that same account, and a runtime session that is ready, not switching and not expired for
     * it.
     */
    internal fun isHomeTaskLoginFlowComplete(): Boolean {
        val accountId = mobileBindAccountId()
        if (!isLoggedIn() || accountId.isBlank() || AccioWorkServices.accountSession.hasPendingLogin(accountId)) return false
        if (homeSpaceSelectionPending || homeSpacePresentationAccountId != accountId) return false
        // The mobile-bind gate is consulted only where binding is possible. There it must be
        // resolved, with no sheet showing and no presentation pending.
        if (MobileBindRegionChecker.canBind(context)) {
            if (!mobileBindGateState.isResolved(accountId)) return false
            if (mobileBindSheet?.isShowing == true || pendingMobileBindAccountId != null) return false
        }
        val appState = AccioWorkRuntime.sessionStateFlow.value
        return appState.accountId() == accountId &&
                appState.isReady() &&
                !appState.isSwitching() &&
                !appState.isExpired()
    }

    /**
     * Taps on a visible credits banner (alpha above 0.01) or on a shown conversation option entry
     * are excluded. The area also ends at the bottom of the new-session entry.
     */
    private fun isInsideHeroSwipeArea(x: Float, y: Float): Boolean {
        val root = view ?: return false
        if (assistantHero.visibility != View.VISIBLE) return false
        if (isHomeKeyboardVisible()) return false
        if (::dailyCreditsBanner.isInitialized &&
            dailyCreditsBanner.visibility == View.VISIBLE &&
            dailyCreditsBanner.alpha > 0.01f &&
            HomeAgentContentTransition.boundsInHost(dailyCreditsBanner, root).contains(x, y)
        ) {
            return false
        }

        val heroBounds = HomeAgentContentTransition.boundsInHost(assistantHero, root)
        val newSessionEntry = root.findViewById<View>(R.id.accio_work_agent_card_block)!!
        val newSessionEntryBottom = HomeAgentContentTransition.boundsInHost(newSessionEntry, root).bottom
        val conversationOptionEntry = conversationOptionEntry
            ?.takeIf { it.isShown }
            ?.takeIf { HomeAgentContentTransition.boundsInHost(it, root).contains(x, y) }
        if (conversationOptionEntry != null) return false
        return heroBounds.contains(x, y) && y < newSessionEntryBottom
    }

    internal fun isLoggedIn(): Boolean = !SessionHolder.current().accountId.isNullOrBlank()

    private fun isShowingCategoryQueryList(): Boolean {
        val categoryIndex = selectedOnboardingCategoryIndex ?: return false
        // An index outside the category list counts as not showing.
        return onboardingCategories.getOrNull(categoryIndex) != null &&
                !isCategoryQueryListDismissed &&
                !isHomeVoiceInputVisible
    }

    // Reads the switch reflectively; any failure counts as enabled.
    private fun isSubscriptionEnabled(): Boolean {
        return try {
            val config = OrangeConfig::class.java
                .getMethod("getInstance")
                .invoke(null)
            val enabled = OrangeConfig::class.java
                .getMethod("getConfig", String::class.java, String::class.java, String::class.java)
                .invoke(config, "subscription", "enable", "true") as? String
            "true" == enabled
        } catch (_: Throwable) {
            true
        }
    }

    private fun leaveDailyCreditsVisibility() {
        cancelDailyCreditsBannerReadinessRetry()
        dailyCreditsVisibilityAccountId = null
        hideDailyCreditsBanner(scene = "page_leave")
    }

    private fun localAccioAgent(): AgentVO {
        return AgentVO().also {
            it.id = "accio"
            it.agentType = "accio"
            it.name = getString(R.string.work_accio_assistant)
        }
    }

    private fun localHomeAgent(type: String, @StringRes name: Int): AgentVO {
        return AgentVO().also {
            it.id = type
            it.agentType = type
            it.name = getString(name)
        }
    }

    /**
     * Logged-out users get three local agents. Logged-in users get those three plus the
     * negotiation and seller agents.
     */
    private fun localHomeAgentFallbacks(loggedIn: Boolean): List<AgentVO> {
        val baseAgents = listOf(
            localAccioAgent(),
            localHomeAgent(
                type = "accio-com-buyer-assistant",
                name = R.string.work_home_agent_sourcing
            ),
            localHomeAgent(
                type = "design_expert",
                name = R.string.work_default_agent_design_expert
            )
        )
        if (!loggedIn) return baseAgents

        return baseAgents + listOf(
            localHomeAgent(
                type = "alibaba-com-reception-assistant",
                name = R.string.work_home_agent_negotiation
            ),
            localHomeAgent(
                type = "alibaba-com-seller-assistant",
                name = R.string.work_home_agent_seller
            )
        )
    }

    /**
     * This when is exhaustive, so adding a ComposeExtraAction constant will not compile until it
     * gets a scene here.
     */
    private fun ComposeExtraAction.loginScene(): String {
        return when (this) {
            ComposeExtraAction.ENVIRONMENT -> "environment"
            ComposeExtraAction.PROJECT -> "project"
            ComposeExtraAction.PERMISSION_MODE -> "permission_mode"
            ComposeExtraAction.CONNECTION_RETRY -> "connection_retry"
        }
    }

    /**
     * Bumping homeGeneration makes every link-flow decision seen under an earlier generation
     * ineligible. Without a confirmed space key, the whole home scope is blocked rather than one
     * space.
     */
    private fun markAttributionUserIntervention() {
        viewModel.homeGeneration += 1L
        setPendingAttributedHomeSelection(null)
        val accountId = SessionHolder.current().accountId
        val homeKey = viewModel.homeKey
        val spaceKey = confirmedAttributionSpaceKey(accountId)
        attributionDecisionStore.markIntervention(accountId, homeKey, spaceKey)
        if (spaceKey == null) attributionDecisionStore.blockScope(accountId, homeKey)
    }

    /**
     * Retries resuming a pending submit every 250 ms, at most 40 times (about 10 seconds). It
     * stops as soon as there is nothing pending, no session to submit to, or home is already
     * prepared. The counter is not reset here, so later calls share the same budget.
     */
    private fun maybeRetryPendingResume() {
        if (pendingSubmit == null || !hasSessionForSubmit() || isHomePreparedForResume()) return
        if (pendingResumeRetryCount >= 40) return
        pendingResumeRetryCount += 1
        view?.postDelayed({
            resumePendingSubmitIfReady()
            maybeRetryPendingResume()
        }, 250L)
    }

    /**
     * Yields an empty string when no account is present, so callers check for blank rather than
     * null.
     */
    private fun mobileBindAccountId(): String = SessionHolder.current().accountId ?: ""

    internal fun mobileBindMessage(presentation: MobileBindPresentationMessage): String = when (presentation) {
        is MobileBindPresentationMessage.Raw -> presentation.text
        is MobileBindPresentationMessage.Resource -> getString(presentation.resourceId)
    }

    /**
     * Walks decisions until one matches the account and space scope and is not blocked. Each
     * rejected consumption id is added to the set passed back to pickNextDecision. The loop ends
     * only on a match or when pickNextDecision returns null.
     */
    private fun nextEligibleAttributionDecision(
        accountId: String?,
        spaceKey: String?,
    ): WorkAttributionStore.Decision? {
        var visibleConsumptionIds = emptySet<String>()
        while (true) {
            val decision = attributionDecisionStore.pickNextDecision(visibleConsumptionIds) ?: return null
            val scopeMatches = (decision.accountId == null || decision.accountId == accountId) &&
                    (decision.spaceKey == null || decision.spaceKey == spaceKey)
            // A link-flow decision is eligible only if it was last seen during the current home
            // generation. Other decisions are checked against the fixed "vps" home key for
            // interventions and blocked scopes.
            val blocked = if (decision.isLinkFlow) {
                viewModel.lastSeen[decision.consumptionId] != viewModel.homeGeneration
            } else {
                attributionDecisionStore.hasIntervention(accountId, "vps", spaceKey) ||
                        attributionDecisionStore.isScopeBlocked(accountId, "vps")
            }
            if (scopeMatches && !blocked) return decision
            visibleConsumptionIds = visibleConsumptionIds + decision.consumptionId
        }
    }

    private fun observeAgents() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.homeStateFlow.collect { state ->
                when {
                    state.loading -> viewState = AccioWorkViewState.Loading

                    // Local agents are used only when the session is not ready, no agents are
                    // visible, grouping is NONE, and the state belongs to the current account or
                    // to none.
                    state.error != null -> {
                        homeSpaceSelectionPending = false
                        val activeRegister = AccioWorkServices.accountSession.isSessionReady(state.accountId)
                        val agentsEmpty = state.visibleAgents.isEmpty()
                        val canFallback = !activeRegister && agentsEmpty &&
                                state.homeAgentGrouping == HomeAgentGrouping.NONE &&
                                (state.accountId == null || state.accountId == SessionHolder.current().accountId)
                        if (canFallback) {
                            viewState = AccioWorkViewState.Loading
                            // The state's generation is passed along with the fallback list.
                            viewModel.startLocalFallback(
                                generation = state.generation,
                                items = HomeAgentPresentation.normalizeForStatefulConversation(
                                    agents = localHomeAgentFallbacks(loggedIn = isLoggedIn()),
                                    selectedV2 = null,
                                    accioFirst = true,
                                    notebookAgentsFirst = isSubscriptionEnabled()
                                )
                            )
                        } else {
                            viewState = state.error.toViewState()
                        }
                    }

                    // While content is not stable, space selection stays pending, which keeps
                    // isHomeTaskLoginFlowComplete false.
                    !state.shouldPresentStableContent() -> {
                        homeSpaceSelectionPending = true
                        viewState = AccioWorkViewState.Loading
                    }

                    state.visibleAgents.isEmpty() -> viewState = AccioWorkViewState.Error(IllegalStateException("Accio-predefined agents list is empty."))

                    else -> {
                        homeSpaceSelectionPending = false
                        // Records which account the home space was presented for;
                        // isHomeTaskLoginFlowComplete requires it to match the current account.
                        homeSpacePresentationAccountId = state.accountId
                        viewState = AccioWorkViewState.Content
                        bindConversationFirstHome(state)
                    }
                }
            }
        }
    }

}
