package com.galnetra.work.home

import android.alibaba.member.base.MemberInterface
import android.alibaba.support.base.fragment.ParentBaseFragment
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.galnetra.android.app.R
import com.galnetra.work.connectors.ConnectorBindingController
import com.galnetra.work.connectors.ConnectorBindingPolicy
import com.galnetra.work.home.widget.HomeAgentContentTransition
import com.galnetra.work.home.widget.HomeEnvironmentLoadingView
import com.galnetra.work.mobilebind.WorkMobileBindDialog
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.view.ShadowContainer
import com.alibaba.intl.android.picture.widget.LoadableImageView
import kotlin.jvm.JvmStatic
import unnamed.AppUtils
import unnamed.ChatConfig
import unnamed.DailyCreditsPanel
import unnamed.FontManager
import unnamed.MobileBindFeature
import unnamed.MobileBindHomeGateState
import unnamed.OnboardingCategory
import unnamed.PromotionNotice
import unnamed.RequestEnvironment
import unnamed.Sample
import unnamed.SessionHolder
import unnamed.ThemeUtils
import unnamed.UtTrackManager
import unnamed.VerticalGradientDrawable
import unnamed.WorkLifecycleToken

// This file holds one section of AccioWorkFragment: carousel preview teardown, onboarding
// reporting, login and mobile-bind handling, home selection helpers, and the setup of the
// header and daily-credits views. The members below are declared in other sections and are
// used from this one:
//   private fun agentMotionEnabled(): Boolean
//   private fun animateDailyCreditsBannerDisappearance()
//   internal fun applyAttributionAgentDecisionIfReady()
//   private fun cancelDailyCreditsBannerAutoDismiss()
//   private fun checkMobileBindThenContinue()
//   private fun completeDailyCreditsBannerHiding()
//   internal fun currentLocalHomePreview(): AgentVO?
//   private fun dismissDailyCreditsBanner(reason: String)
//   private fun onTopEnvironmentClick(fragment: AccioWorkFragment, view: View)
//   private fun onSignInClick(fragment: AccioWorkFragment, view: View)
//   private fun onCreditButtonClick(fragment: AccioWorkFragment, view: View)
//   private fun onFreeUserButtonClick(fragment: AccioWorkFragment, view: View)
//   private fun isDailyCreditsHomeVisible(): Boolean
//   internal fun isLoggedIn(): Boolean
//   private fun localHomeAgentFallbacks(loggedIn: Boolean): List<AgentVO>
//   private fun mobileBindAccountId(): String
//   private fun onboardingAgent(): AgentVO?
//   private fun openWorkHomeSignIn(scene: String)
//   internal fun presentLoginSpaceSelectionIfNeeded()
//   internal fun renderHeaderButton(state: HomeGuideState)
//   private fun resetMobileBindGate()
//   private fun trackDailyCreditsDisappear(panel: DailyCreditsPanel, reason: String)
//   fun onAccountLogin(accountId: String)
//   fun onAccountLogout(accountId: String?)
class AccioWorkFragment : ParentBaseFragment(), AccioWorkHomeController {
    internal val viewModel by lazy {
        AccioWorkViewModelRegistry.getFragmentViewModel(
            this,
            AccioWorkFragmentViewModel::class.java,
        ) {
            AccioWorkFragmentViewModel(
                agentRepository = AgentRepository(),
                homeConfigRepository = HomeConfigRepository(),
                appManager = AppManager.get(context),
                profileManager = ProfileManager.getInstance(),
            )
        }
    }
    internal val exhibitionCoordinator by lazy {
        // The lambda reads carouselRenderScope each time it is called, so the coordinator sees the
        // null scope set by finishCarouselContentPreview.
        AccioWorkExhibitionCoordinator { carouselRenderScope }
    }
    private var recommendationCategories: List<OnboardingCategory> = emptyList()
    internal val attributionDecisionStore by lazy { WorkAttributionStore.forSession(this) }
    /**
     * Recomputed on each read from the current categories.
     */
    private val recommendedQueries: List<Sample>
        get() = recommendationCategories.flatMap { it.kamelotSamples }

    private var carouselBarTransition: HomeAgentContentTransition? = null
    private var carouselBodyTransition: HomeAgentContentTransition? = null
    private var carouselHeadingTransition: HomeAgentContentTransition? = null
    internal var carouselPreviewGeneration = 0
    private var carouselRenderScope: String? = null
    private val carouselContents = mutableMapOf<String, CarouselContent>()
    internal var deferredCarouselRender = false
    internal var connectorBindingController: ConnectorBindingController? = null
    internal var previewHomeAgent: AgentVO? = null
    private var previewHomeAgentScope: String? = null
    internal var selectedAgent: AgentVO? = null
    private var homePreparedAccountId: String? = null

    private lateinit var dailyCreditsBanner: ShadowContainer
    private lateinit var dailyCreditsIcon: LoadableImageView
    private lateinit var dailyCreditsTitle: TextView
    private lateinit var dailyCreditsSubtitle: TextView
    private lateinit var dailyCreditsAction: TextView
    private lateinit var freeUserButtonContainer: View
    private lateinit var freeUserUpgradeIcon: ImageView
    private lateinit var freeUserUpgradeText: TextView
    private var homeSpaceSelectionPending = false
    private var onboardingGeneration = 0L
    private var pendingOnboardingReference: OnboardingReference? = null

    /**
     * These read the view model on every access and cache nothing here.
     */
    internal val homePromotionShownThisVisit: Boolean
        get() = viewModel.isHomePromotionShownThisVisit()

    internal val homePromotionVisitActive: Boolean
        get() = viewModel.isHomePromotionVisitActive()

    private val pendingAttributedHomeSelection: AgentHomeSelector.AttributedSelection?
        get() = viewModel.getPendingAttributedHomeSelection()

    internal fun finishCarouselContentPreview() {
        // The generation is bumped before teardown, so anything holding the previous value can
        // tell that its preview has ended.
        carouselPreviewGeneration++
        carouselBodyTransition?.finish()
        carouselBarTransition?.finish()
        carouselHeadingTransition?.finish()
        carouselBodyTransition = null
        carouselBarTransition = null
        carouselHeadingTransition = null
        carouselContents.clear()
        carouselRenderScope = null
        deferredCarouselRender = false
    }

    private fun finishPendingOnboarding(
        reference: OnboardingReference,
        skillResolved: Boolean,
    ) {
        // A reference from an older onboarding generation is ignored: no event is sent and the
        // current pending reference is kept, so only the latest onboarding reports.
        if (reference.generation != onboardingGeneration) return
        pendingOnboardingReference = null
        val dimensions = mutableMapOf(
            "onboardingId" to reference.onboardingId,
            "position" to reference.position.toString(),
            "source" to reference.source,
            "category" to reference.categoryValue,
            "categoryPosition" to reference.categoryPositionValue.toString(),
            "queryPosition" to reference.queryPosition.toString(),
            "samplePosition" to reference.samplePosition.toString(),
            "agentId" to reference.agentIdValue,
            "agentType" to reference.agentTypeValue,
            "rcLinkType" to reference.linkType.name,
            "pluginResolved" to
                (!reference.pluginRequested || reference.resolvedPlugin != null)
                    .toString(),
            "skillResolved" to skillResolved.toString(),
            "resolveCostTime" to
                (SystemClock.elapsedRealtime() - reference.startedAt).toString(),
        )
        // Optional ids are added only when present, so the map has no null values.
        reference.configuredPluginId?.let { dimensions["pluginId"] = it }
        reference.skillId?.let { dimensions["skillId"] = it }
        // On failure the error code also fills errorMsg, with a fixed type and stage.
        reference.resolutionErrorCode?.let { errorCode ->
            dimensions["errorCode"] = errorCode
            dimensions["errorType"] = "schema"
            dimensions["errorMsg"] = errorCode
            dimensions["errorStage"] = "onboarding_resolve"
        }
        // The event name depends only on whether a resolution error code is set.
        UtTrackManager.trackCustom(
            if (reference.resolutionErrorCode == null) {
                ":::accio_page.onboarding_apply_succ"
            } else {
                ":::accio_page.onboarding_apply_fail"
            },
            dimensions,
        )
    }

    // Returns the connector provider of the onboarding agent while it still has to be bound.
    private fun firstBindingProvider(): String? {
        // Returns null when logged out, when the agent needs no provider, or when the controller
        // is absent or reports no binding needed.
        if (!isLoggedIn()) return null
        val provider = ConnectorBindingPolicy.requiredProvider(onboardingAgent()) ?: return null
        return provider.takeIf { connectorBindingController?.requiresBinding(it) == true }
    }

    private lateinit var headerButtonContainer: View
    private lateinit var topEnvironment: View
    private lateinit var topEnvironmentIcon: ImageView
    private lateinit var topEnvironmentLoading: HomeEnvironmentLoadingView
    private lateinit var topEnvironmentOnlineDot: View
    private lateinit var topEnvironmentText: TextView
    private lateinit var topEnvironmentDown: ImageView
    private lateinit var signInButton: Button
    private lateinit var creditButtonContainer: View
    private lateinit var creditText: TextView

    private var pendingPromotionNotice: PromotionNotice? = null
    private var displayedDailyCreditsPanel: DailyCreditsPanel? = null
    private var displayedPromotionNotice: PromotionNotice? = null
    private var dailyCreditsVisibilityAccountId: String? = null
    private var dailyCreditsRequestGeneration = 0L
    private var dailyCreditsRequestAccountId: String? = null
    private var isDailyCreditsBannerAppearancePending = false
    private var isDailyCreditsBannerDismissing = false
    private var pendingDailyCreditsPanel: DailyCreditsPanel? = null
    internal var mobileBindSheet: WorkMobileBindDialog? = null
    private var mobileBindGateState: MobileBindHomeGateState = MobileBindHomeGateState()

    class Factory {
        companion object {
            @JvmStatic
            fun prepare() {
            }
        }

        // Each call returns a new fragment with no arguments.
        fun newInstance(): AccioWorkFragment {
            return AccioWorkFragment()
        }
    }

    private fun handleLoginSessionReady(
        sessionToken: WorkLifecycleToken = AccioWorkRuntime.getAuthToken(),
    ) {
        // Nothing happens unless the token is still registered and the runtime connection is
        // ready.
        if (!AccioWorkRuntime.containsToken(sessionToken) ||
            !AccioWorkRuntime.isConnectionReady()
        ) {
            return
        }
        // A missing session or a blank account id ends the call before any login handling.
        val accountId = if (SessionHolder.hasSession()) {
            SessionHolder.currentSession().accountId()?.takeUnless { it.isBlank() }
        } else {
            null
        } ?: return
        // Login handling runs again when the token belongs to another account or home was prepared
        // for a different account.
        if (sessionToken.accountIdOrNull != accountId || homePreparedAccountId != accountId) {
            onAccountLogin(accountId)
        }
        presentLoginSpaceSelectionIfNeeded()
        // Posted so the attribution decision runs after the current pass; with no view it is
        // skipped.
        view?.post { applyAttributionAgentDecisionIfReady() }
    }

    private fun handleMobileBindLoginStateChangedIfReady() {
        if (!MobileBindFeature.isEnabled(context)) return
        if (!isLoggedIn()) {
            resetMobileBindGate()
            return
        }
        // The bind check runs only with a view whose lifecycle is at least RESUMED and for an
        // account that has not passed the gate.
        if (view != null &&
            viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            !mobileBindGateState.isPassedAccountId(mobileBindAccountId())
        ) {
            checkMobileBindThenContinue()
        }
    }

    internal fun handleMobileBindRequired() {
        if (!MobileBindFeature.isEnabled(context) || !isLoggedIn()) return
        val sheet = mobileBindSheet
        // An open sheet is left alone, so a repeated request does not reset state or stack a
        // second sheet.
        if (sheet?.isShowing == true) {
            return
        }
        // The account is removed from the passed set, so the next gate check asks it to bind
        // again.
        mobileBindGateState =
            mobileBindGateState.removeAccountId(mobileBindAccountId())
        // Bumping the generation and clearing the account ids means a daily-credits result tied to
        // the earlier generation or account no longer matches.
        dailyCreditsRequestGeneration++
        dailyCreditsRequestAccountId = null
        dailyCreditsVisibilityAccountId = null
        pendingDailyCreditsPanel = null
        pendingPromotionNotice = null
        hideDailyCreditsBanner(
            reason = "content_unavailable",
        )
        checkMobileBindThenContinue()
    }

    private fun handleMobileBindSignOutRequest() {
        if (!MobileBindFeature.isEnabled(context)) return
        val activity = activity ?: return
        val sheet = mobileBindSheet
        // The field is cleared before dismissing, so code run during dismissal finds no sheet.
        mobileBindSheet = null
        sheet?.dismissDialog()
        MemberInterface.S().q0(activity)
        // A blank account id is passed as null.
        onAccountLogout(mobileBindAccountId().takeUnless { it.isBlank() })
        openWorkHomeSignIn("mobile_bind_back")
    }


    private fun hasSessionForSubmit(): Boolean {
        // True when either the member check or isLoggedIn passes.
        return MemberInterface.S().c0() || isLoggedIn()
    }

    private fun hideDailyCreditsBanner(
        clearDisplayedPanel: Boolean = true,
        reason: String = "content_unavailable",
        animated: Boolean = false,
    ) {
        // The auto-dismiss and the pending appearance are cleared even when the banner is not
        // inflated yet, so neither can fire later.
        cancelDailyCreditsBannerAutoDismiss()
        isDailyCreditsBannerAppearancePending = false
        if (!::dailyCreditsBanner.isInitialized) return
        // A second animated hide is dropped while a dismiss animation runs; a non-animated hide
        // still goes on and finishes the hiding at once.
        if (isDailyCreditsBannerDismissing && animated) return
        val banner = dailyCreditsBanner

        // The disappear event is sent only when a visible banner had a panel, so hiding an already
        // hidden banner is not tracked twice.
        val wasVisible = banner.visibility == View.VISIBLE
        val panel = displayedDailyCreditsPanel
        if (wasVisible && panel != null) {
            trackDailyCreditsDisappear(panel, reason)
        }
        if (clearDisplayedPanel) {
            displayedDailyCreditsPanel = null
            displayedPromotionNotice = null
        }
        // The banner animates out only if it was visible, its alpha is above 0.01, home is visible
        // and motion is enabled; otherwise it is hidden at once.
        if (animated && wasVisible && banner.alpha > 0.01f && isDailyCreditsHomeVisible() && agentMotionEnabled()) {
            animateDailyCreditsBannerDisappearance()
            return
        }
        completeDailyCreditsBannerHiding()
    }

    private fun homeAgentPresentation(): AgentHomeSelector.HomeDisplay {
        // The preview agent is kept only within one scope; a change of session or home key drops
        // it.
        if (previewHomeAgentScope != homePreviewScope()) {
            previewHomeAgent = null
        }
        val onboardingAgent = onboardingAgent()

        var apiAgents = if (isLoggedIn()) viewModel.getVisibleAgents() else emptyList()
        // A missing onboarding agent is put at the front, so it is present even when the API list
        // is empty or logged out.
        if (onboardingAgent != null && apiAgents.none { it.id == onboardingAgent.id }) {
            apiAgents = listOf(onboardingAgent) + apiAgents
        }

        val apiAgentsAfterHomeConfig = viewModel.applyHomeConfig(
            agents = apiAgents,
            onboardingAgentId = previewHomeAgent?.id ?: onboardingAgent?.id,
        )

        val localAgents = localHomeAgentFallbacks(isLoggedIn())
        val default = AgentHomeSelector.resolveDisplay(
            apiAgents = apiAgentsAfterHomeConfig,
            accioAgents = localAgents,
            onboardingAgentId = onboardingAgent?.id,
            previewAgentId = previewHomeAgent?.id,
            selectedAgent = currentLocalHomePreview(),
            deferLocalFallback = viewModel.getHomeStateFlow().value.isComplete,
        )
        // Local defaults are returned as they are; API results get the home config again, this
        // time with the resolved selected agent as the onboarding id.
        if (default.usesLocalDefaultsFlag) {
            return default
        }
        return default.copy(
            agents = viewModel.applyHomeConfig(
                agents = default.agents,
                onboardingAgentId = default.selectedAgent?.id,
            ),
        )
    }

    private fun homePreviewScope(): String {
        // The scope joins session id and home key, e.g. "abc" and "main" give "abc|main".
        return "${SessionHolder.currentSession().sessionId().orEmpty()}|${viewModel.currentHomeKey()}"
    }

    // Only an agent that is still in the loaded agent list counts as the selected one.
    internal fun homeTaskBlockReason(config: ChatConfig): String? {
        val environment = RequestEnvironment.current()
        val agent = selectedAgent?.takeIf { selected ->
            viewModel.getAgentsFlow().value.any { it.id == selected.id }
        }
        return config.taskBlockPolicy().blockReason(
            environment.environmentKey(),
            environment.environmentVariant(),
            agent?.agentType,
            agent != null && AgentHomeSelector.isBuiltInAgent(agent),
            agent != null,
        )
    }

    private fun initBackground(rootView: View) {
        // Dark mode uses a solid surface color; light mode uses a three-stop vertical gradient.
        if (ThemeUtils.isDarkMode()) {
            rootView.setBackgroundColor(AppUtils.getColorSafe(R.color.accio_surface_1))
        } else {
            rootView.background = VerticalGradientDrawable(
                intArrayOf(
                    ContextCompat.getColor(rootView.context, R.color.work_home_bg_gradient_1),
                    ContextCompat.getColor(rootView.context, R.color.work_home_bg_gradient_2),
                    ContextCompat.getColor(rootView.context, R.color.work_home_bg_gradient_3),
                ),
            )
        }
    }

    private fun initDailyCreditsBanner(rootView: View) {
        dailyCreditsBanner = rootView.findViewById(R.id.accio_work_daily_credits_banner)
        dailyCreditsIcon = rootView.findViewById(R.id.accio_work_daily_credits_icon)
        dailyCreditsTitle = rootView.findViewById<TextView>(R.id.accio_work_daily_credits_title).apply {
            typeface = FontManager.getMediumTypeface()
        }
        dailyCreditsSubtitle = rootView.findViewById<TextView>(R.id.accio_work_daily_credits_subtitle).apply {
            typeface = Typeface.DEFAULT
        }
        dailyCreditsAction = rootView.findViewById<TextView>(R.id.accio_work_daily_credits_action).apply {
            typeface = FontManager.getSemiBoldTypeface()
        }
        rootView.findViewById<View>(R.id.accio_work_daily_credits_close).setOnClickListener {
            dismissDailyCreditsBanner("close_button")
        }
        // The banner is set up first, so this call sends it to its hidden state without animation.
        hideDailyCreditsBanner()
    }

    private fun initHeaderButtons(rootView: View) {
        headerButtonContainer = rootView.findViewById(R.id.btn_container)
        topEnvironment = rootView.findViewById(R.id.accio_work_top_environment)
        topEnvironmentIcon = rootView.findViewById(R.id.accio_work_top_environment_icon)
        topEnvironmentLoading = rootView.findViewById(
            R.id.accio_work_top_environment_loading,
        )
        topEnvironmentOnlineDot = rootView.findViewById(
            R.id.accio_work_top_environment_online_dot,
        )
        topEnvironmentText = rootView.findViewById(R.id.accio_work_top_environment_text)
        topEnvironmentDown = rootView.findViewById(R.id.accio_work_top_environment_down)
        topEnvironment.setOnClickListener { onTopEnvironmentClick(this, it) }
        signInButton = rootView.findViewById<Button>(R.id.btn_sign_in).apply {
            typeface = FontManager.getSemiBoldTypeface()
            setOnClickListener { onSignInClick(this@AccioWorkFragment, it) }
        }
        creditButtonContainer = rootView.findViewById<View>(R.id.work_credit_button_container).apply {
            setOnClickListener { onCreditButtonClick(this@AccioWorkFragment, it) }
            // The credit text is looked up inside its container, not in the root.
            creditText = findViewById<TextView>(R.id.tv_work_home_credit).apply {
                typeface = FontManager.getMediumTypeface()
            }
        }
        freeUserButtonContainer = rootView.findViewById<View>(R.id.freeuser_button_container).apply {
            setOnClickListener { onFreeUserButtonClick(this@AccioWorkFragment, it) }
            freeUserUpgradeText = findViewById<TextView>(R.id.tv_work_home_free_user_upgrade_text).apply {
                typeface = FontManager.getSemiBoldTypeface()
            }
            freeUserUpgradeIcon = findViewById(R.id.iv_work_home_free_user_upgrade_icon)
        }
        // The header starts hidden until a guide state is rendered.
        renderHeaderButton(HomeGuideState.Hidden)
    }

}
