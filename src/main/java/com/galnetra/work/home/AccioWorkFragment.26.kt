package com.galnetra.work.home

import android.alibaba.member.base.MemberInterface
import android.alibaba.support.base.fragment.ParentBaseFragment
import android.alibaba.track.base.BusinessTrackInterface
import android.alibaba.track.base.model.TrackMap
import android.app.Application
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.galnetra.android.app.R
import com.galnetra.work.agentinstall.AccioWorkAgentInstallEntry
import com.galnetra.work.aichat.ChatPageDiagnostics
import com.galnetra.work.connectors.ConnectorBindingController
import com.galnetra.work.home.dialog.WorkEnvironmentController
import com.galnetra.work.home.widget.WorkAgentCarouselView
import com.galnetra.work.home.widget.WorkHomeSwipeLayout
import com.galnetra.work.mobilebind.AccioWorkMobileBindRepository
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter
import com.galnetra.work.sidebar.SidebarVideoTutorials
import com.galnetra.work.widget.ComposeAttachController
import com.galnetra.work.widget.ComposeBar
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import unnamed.FontManager
import unnamed.SidebarManager
import unnamed.ViewTimer

internal class AccioWorkFragment internal constructor() : ParentBaseFragment(), AccioWorkHomeController {

    private lateinit var assistantHero: OverflowNestedScrollView
    private lateinit var heroStack: ViewGroup
    private lateinit var agentDesc: TextView
    internal lateinit var agentCarousel: WorkAgentCarouselView
    private var agentLayoutInitialized: Boolean = false
    private lateinit var categoryQueryViewport: View
    private lateinit var categoryQueryContainer: LinearLayout
    internal lateinit var composeBar: ComposeBar
    internal var connectorBindingController: ConnectorBindingController? = null
    private var attachController: ComposeAttachController? = null
    private lateinit var onboardingQueryContainer: LinearLayout
    private lateinit var recommendedQueryContainer: LinearLayout
    private var menuDotView: View? = null
    internal var environmentController: WorkEnvironmentController? = null
    private var mobileBindRepository: AccioWorkMobileBindRepository? = null
    private var lastChatLaunchId: String? = null
    /**
     * null means the host has not reported visibility yet.
     */
    internal var isHomeVisibleByHost: Boolean? = null
    private var pendingOptionSubmit: PendingOptionSubmit? = null

    private var topEnvironment: View? = null

    /**
     * This stays null until the first resume records the window's original mode.
     */
    private var previousSoftInputMode: Int? = null
    private lateinit var categoryQueryLayoutListener: View.OnLayoutChangeListener
    internal lateinit var environmentGuideExposure: ViewTimer
    private lateinit var environmentGuideLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
    private lateinit var environmentGuideFocusListener: ViewTreeObserver.OnWindowFocusChangeListener
    private lateinit var dailyCreditsWindowFocusListener:
        ViewTreeObserver.OnWindowFocusChangeListener
    private lateinit var foregroundWatcher: ForegroundWatcher
    private var foregroundWatcherHost: Application? = null
    private var dailyCreditsWindowFocusRoot: View? = null

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // The attach controller gets the permission result first; when it returns true the result
        // is consumed and super never sees it.
        if (attachController?.handlePermissionsResult(requestCode, permissions, grantResults) == true) {
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        connectorBindingController?.refreshAccounts()
        releaseAttributedOpening()
        viewModel.resetAttributionState()
        handleLoginSessionReady()
        // The posted steps run after the current message, so the work in this method is done
        // first; a null view skips them.
        view?.post { onResumeFirstPost(this) }
        topEnvironment?.let {
            renderLinkType(viewModel.linkTypeFlow.value)
        }
        // The carousel is lateinit and may not be set yet. A null isHomeVisibleByHost counts as
        // visible; only an explicit false from the host or a hidden fragment turns it off.
        if (::agentCarousel.isInitialized) {
            agentCarousel.homeVisible = !isHidden && isHomeVisibleByHost != false
        }
        view?.let { exhibitionCoordinator.reselectScheduledOption() }
        if (pendingOptionSubmit != null) {
            resumePendingOptionSubmitIfReady()
        }

        RemoteEventReporter.trackPageView("accio_work_home")
        // The launch ID is reported once for the home_resume stage and then cleared, so later
        // resumes do not report it again.
        lastChatLaunchId?.let { launchId ->
            ChatPageDiagnostics.reportStage(launchId, "home_resume")
            lastChatLaunchId = null
        }
        BusinessTrackInterface.r().G0(
            "accio_work_home",
            TrackMap("pageId", "accio_work_home")
        )
        trackHomeExposureIfNeeded()
        viewModel.refreshHomeState()
        renderOnboardingForCurrentAgent()
        // The window's soft input mode is captured only on the first resume, so later resumes
        // cannot overwrite the saved value with the ADJUST_RESIZE set just below.
        requireActivity().window.let { window ->
            if (previousSoftInputMode == null) {
                previousSoftInputMode = window.attributes.softInputMode
            }
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        syncPreferredAgent()
        refreshHeaderButton(forceRefresh = true, source = "home.onResume")
        refreshUnreadIndicators()
        viewModel.onHomeReappeared()
        view?.post { onResumeSecondPost(this) }
        AccioWorkRuntime.refreshSpaceInfo()
        scheduleDailyCreditsBannerRequest()
        view?.post { onResumeThirdPost(this) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Exposure state carries over between views. A missing preference starts the timer at 0 ms
        // and not shown.
        requireContext().getSharedPreferences("accio_work_environment_guide", Context.MODE_PRIVATE)
            .also { preferences ->
                environmentGuideExposure = ViewTimer(
                    preferences.getLong("visible_duration_ms", 0L),
                    preferences.getBoolean("shown", false)
                )
            }
        // This is reset for each new view, because a recreated view needs its agent layout done
        // again.
        agentLayoutInitialized = false
        // The Application is kept in foregroundWatcherHost so the same instance that received the
        // callbacks can be reached later. The activity already exists before registration, so it
        // is seeded directly.
        activity?.let { activity ->
            val application = activity.application
            foregroundWatcherHost = application
            application.registerActivityLifecycleCallbacks(foregroundWatcher)
            foregroundWatcher.seed(activity)
        }
        mobileBindRepository = AccioWorkMobileBindRepository(requireContext())
        initBackground(view)
        composeBar = view.findViewById(R.id.accio_work_compose_bar)
        connectorBindingController = ConnectorBindingController(
            fragmentActivity = requireActivity(),
            lifecycleOwner = viewLifecycleOwner,
            composeBar = composeBar,
            onBindingChanged = { onConnectorSelectionChanged(this) },
            showConnectorBadges = true,
            bindSource = "accio_work_home",
        )
        view.findViewById<TextView>(R.id.accio_work_bind_store).apply {
            typeface = FontManager.semiBoldTypeface
            setOnClickListener { onBindStoreClicked(this@AccioWorkFragment, it) }
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(environmentGuideLayoutListener)
        view.viewTreeObserver.addOnWindowFocusChangeListener(environmentGuideFocusListener)
        assistantHero = view.findViewById(R.id.accio_work_assistant_hero)
        heroStack = view.findViewById(R.id.accio_work_hero_stack)
        agentDesc = view.findViewById(R.id.accio_work_agent_desc)
        agentCarousel = view.findViewById<WorkAgentCarouselView>(R.id.accio_work_agent_carousel)
            .apply {
                bindCard = BindCardListener(this@AccioWorkFragment)
                onSelect = SelectListener(this@AccioWorkFragment)
                onOpenSwitcher = OpenSwitcherListener(this@AccioWorkFragment)
                onCardExposure = { agent -> onAgentCardExposed(this@AccioWorkFragment, agent) }
            }
        val agentCardSwitcherOverlay = view.findViewById<View>(
            R.id.accio_work_agent_card_switch
        ).apply {
            setOnClickListener { onAgentSwitchClicked(this@AccioWorkFragment, it) }
        }
        view.findViewById<TextView>(R.id.accio_work_agent_card_switch_label).typeface =
            FontManager.mediumTypeface
        agentCarousel.onScrollStateChanged = { scrolling ->
            onAgentScrollStateChanged(agentCardSwitcherOverlay, this, scrolling)
        }
        agentCarousel.onScrollProgress = ScrollProgressListener(this@AccioWorkFragment)
        (view as WorkHomeSwipeLayout).apply {
            canStartSwipe = { x, y -> canStartHomeSwipe(this@AccioWorkFragment, x, y) }
            onSwipeStart = SwipeStartListener(agentCarousel)
            onSwipeMove = SwipeMoveListener(agentCarousel)
            onSwipeEnd = SwipeEndListener(agentCarousel)
        }
        val conversationOptionContentMargin = resources.getDimensionPixelSize(
            R.dimen.work_aichat_content_horizontal_margin
        )
        bindConversationOptionEntry(view)
        onboardingQueryContainer = view.findViewById(R.id.accio_work_onboarding_query_content)
        val onboardingQueries = view.findViewById<View>(R.id.accio_work_onboarding_queries).apply {
            // Padding is the content margin minus the pill shadow blur, floored at zero. For
            // example, a margin of 16 and a blur of 6 give 10, while a blur of 20 gives 0 rather
            // than a negative padding.
            val horizontalPadding = (
                conversationOptionContentMargin - onboardingPillShadowBlurPx()
                ).coerceAtLeast(0)
            setPaddingRelative(
                horizontalPadding,
                paddingTop,
                horizontalPadding,
                paddingBottom
            )
        }
        recommendedQueryContainer = view.findViewById(R.id.accio_work_recommended_queries)
        view.findViewById<TextView>(R.id.accio_work_help_prompt).typeface =
            if (Build.VERSION.SDK_INT >= 28) {
                Typeface.create(Typeface.SANS_SERIF, 600, false)
            } else {
                Typeface.create("sans-serif-medium", Typeface.NORMAL)
            }
        categoryQueryViewport = view.findViewById(R.id.accio_work_category_query_list)
        categoryQueryContainer = view.findViewById(R.id.accio_work_category_query_content)
        (view as WorkHomeSwipeLayout).apply {
            isFocusableInTouchMode = false
            isFocusable = false
        }
        val homeBackgroundClick = View.OnClickListener {
            onHomeBackgroundClicked(this@AccioWorkFragment, it)
        }
        // The root and the category container share one click handler, so taps on empty space in
        // either area behave the same.
        view.setOnClickListener(homeBackgroundClick)
        categoryQueryContainer.setOnClickListener(homeBackgroundClick)
        // One listener watches the viewport, the top bar and the compose bar, so a size change in
        // any of them triggers the same category query layout handling.
        categoryQueryViewport.addOnLayoutChangeListener(categoryQueryLayoutListener)
        view.findViewById<View>(R.id.accio_work_top_bar).addOnLayoutChangeListener(
            categoryQueryLayoutListener
        )
        composeBar.addOnLayoutChangeListener(categoryQueryLayoutListener)
        // The BooleanRef holds the connector entry visibility as it was at setup and stays
        // mutable, so the layout callback can compare and update it across calls.
        val wasConnectorEntryVisible = Ref.BooleanRef().apply {
            element = composeBar.isConnectorEntryVisible
        }
        composeBar.addOnLayoutChangeListener { changedView, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            onComposeLayoutChanged(
                this@AccioWorkFragment,
                wasConnectorEntryVisible,
                onboardingQueries,
                changedView,
                left,
                top,
                right,
                bottom,
                oldLeft,
                oldTop,
                oldRight,
                oldBottom
            )
        }
        menuDotView = view.findViewById(R.id.accio_work_menu_dot)
        // This collection is tied to the view lifecycle and stops when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            SidebarVideoTutorials.observeChanges().collect {
                refreshUnreadIndicators()
            }
        }
        initDailyCreditsBanner(view)
        // 顶层 window focus 变化跟随根视图的 ViewTreeObserver（`view` 本身就是 WorkHomeSwipeLayout）。
        dailyCreditsWindowFocusRoot = view
        view.viewTreeObserver.addOnWindowFocusChangeListener(dailyCreditsWindowFocusListener)
        applyInsets(view)
        initHeaderButtons(view)
        bindStaticActions(view)
        refreshUnreadIndicators()
        bindComposer()
        renderAgent()
        observeHomeEvents()
        observeSelectedLinkType()
        environmentController = WorkEnvironmentController(this)
        observePcRegionMismatch()
        observeSpaceDidSwitch()
        observePcSpaceMismatch()
        observeSelectedModel()
        observeAgents()
        viewLifecycleOwner.lifecycleScope.launch {
            AccioWorkAgentInstallEntry.feedbackSharedFlow.collect(AgentRenderCollector(this@AccioWorkFragment))
        }
        observeAttributionAgentDecision()
        observePlugins()
        observeSkills()
        observeOnboarding()
        observeHomePromotions()
        observeMobileBindRequirement()
        observeAppSpaceSubscription()
        observeExhibitionSrc()
        observeConversationOptionsLanguageRefresh()
        refreshHeaderButton(
            forceRefresh = true,
            source = "home.onViewCreated",
        )
        viewModel.refreshHomeState()
        // Only a non-blank account ID reaches onAccountLogin. c0() gates both this step and the
        // onboarding reload below.
        MemberInterface.S()
            .takeIf { it.c0() }
            ?.B()
            ?.let { accountId ->
                if (!accountId.isBlank()) {
                    viewModel.onAccountLogin(accountId)
                }
            }
        if (MemberInterface.S().c0()) scheduleOnboardingReloadWhenAccountReady()
    }

    override fun refreshUnreadIndicators() {
        menuDotView?.visibility =
            if (SidebarManager.hasUnread()) View.VISIBLE else View.GONE
    }

    companion object {

        /**
         * Each access builds a new fragment; no instance is cached.
         */
        @JvmStatic
        val newInstance: AccioWorkFragment
            get() = AccioWorkFragment()
    }

}
