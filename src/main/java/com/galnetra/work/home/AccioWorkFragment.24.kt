package com.galnetra.work.home

import android.alibaba.support.base.fragment.ParentBaseFragment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.galnetra.android.app.R
import com.galnetra.work.home.dialog.WorkConnectionGuideBottomSheet
import com.galnetra.work.home.widget.WorkAgentCarouselView
import com.galnetra.work.mobilebind.AccioWorkMobileBindRepository
import com.galnetra.work.mobilebind.WorkMobileBindDialog
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.view.ShadowContainer
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import unnamed.HomeAgentEntry
import unnamed.OnboardingCategory
import unnamed.OnboardingOption
import unnamed.OnboardingSample
import unnamed.UtTrackManager

class AccioWorkFragment : ParentBaseFragment(), AccioWorkHomeController {

    val viewModel: AccioWorkFragmentViewModel by lazy {
        ViewModelProvider(this)[AccioWorkFragmentViewModel::class.java]
    }
    private var homePreparedAccountId: String? = null

    override var isHomeVoiceInputVisible: Boolean = false

    internal lateinit var agentCarousel: WorkAgentCarouselView
    private lateinit var assistantHero: OverflowNestedScrollView
    private lateinit var categoryQueryViewport: View
    private lateinit var dailyCreditsBanner: ShadowContainer
    internal var selectedAgent: AgentVO? = null
    internal var homeAgentEntry: HomeAgentEntry? = null
    private var onboardingCategories: List<OnboardingCategory> = emptyList()
    private var onboardingOptions: List<OnboardingOption> = emptyList()
    private var displayedRecommendedQueries: List<OnboardingSample> = emptyList()
    private var selectedOnboardingCategoryIndex: Int? = null
    private var onboardingExposureKey: String? = null
    private var recommendedExposureKey: String? = null
    private var onboardingStateExposureKey: String? = null
    private var onboardingAgentIdentity: String? = null
    private var isDailyCreditsBannerDismissing: Boolean = false
    private var mobileBindRepository: AccioWorkMobileBindRepository? = null
    private var mobileBindActionJob: Job? = null
    private var mobileBindVerifyToken: String? = null
    private var sidebarOpener: Runnable? = null

    fun updateOnboardingVisibility() {
        beginHomeContentTransition()
        val root = view ?: return
        val onboardingQueries = root.findViewById<View>(R.id.accio_work_onboarding_queries) ?: return
        val showingCategoryQueryList = isShowingCategoryQueryList()
        val hideAboveCategoryBar = shouldHideContentAboveCategoryBar()
        // A carousel scroll in flight is stopped and its preview finished before the content above
        // the category bar is hidden.
        if (hideAboveCategoryBar && agentCarousel.isScrolling) {
            agentCarousel.cancelScroll()
            finishCarouselContentPreview()
        }
        // INVISIBLE rather than GONE keeps the query area's space in the layout.
        onboardingQueries.visibility = if (
            selectedOnboardingCategoryIndex == null &&
            (
                onboardingCategories.isNotEmpty() ||
                    onboardingOptions.isNotEmpty() ||
                    homeAgentEntry != null
                ) &&
            !isHomeVoiceInputVisible
        ) View.VISIBLE else View.INVISIBLE
        assistantHero.isVisible = !hideAboveCategoryBar
        if (hideAboveCategoryBar) {
            // Reset so the hero starts at the top when it is shown again.
            assistantHero.scrollTo(0, 0)
        }
        categoryQueryViewport.isVisible = showingCategoryQueryList
        if (showingCategoryQueryList) {
            capCategoryQueryListHeight()
        }
        // The banner may not be set up yet, so it is only touched once initialized.
        if (::dailyCreditsBanner.isInitialized) {
            // While a dismiss is running, alpha and enabled state are left alone; it is only
            // hidden at once if the content above the bar goes away.
            if (isDailyCreditsBannerDismissing) {
                if (hideAboveCategoryBar) {
                    hideDailyCreditsBanner()
                }
            } else {
                dailyCreditsBanner.alpha = if (hideAboveCategoryBar) 0f else 1f
                dailyCreditsBanner.isEnabled = !hideAboveCategoryBar
                updateDailyCreditsBannerAppearance()
                updateDailyCreditsBannerAutoDismiss()
            }
        }
        if (
            assistantHero.isVisible && displayedRecommendedQueries.isNotEmpty() && isResumed
        ) {
            // Exposure fires only when this key changes, so repeated calls don't re-report the
            // same set; agent "a1" with queries "x" and "y" gives "a1:x|y".
            val exposureKey =
                "${onboardingAgentIdentity.orEmpty()}:" +
                    displayedRecommendedQueries.joinToString("|") { it.text }
            if (exposureKey != recommendedExposureKey) {
                recommendedExposureKey = exposureKey
                UtTrackManager.trackExposure(
                    ":::accio_page.onboarding_recommended_exp",
                    mapOf(
                        "sampleCount" to displayedRecommendedQueries.size.toString(),
                        "samplePositionList" to samplePositionList(displayedRecommendedQueries, getRecommendedQueries()),
                        "recommendationPoolCount" to getRecommendedQueries().size.toString(),
                        "agentId" to (selectedAgent?.id.orEmpty()),
                        "agentType" to (selectedAgent?.agentType.orEmpty()),
                        "rcLinkType" to viewModel.linkTypeFlow.value.name,
                    ),
                )
            }
        }
        if (assistantHero.isVisible && isResumed) {
            val displaySource = if (displayedRecommendedQueries.isNotEmpty()) "recommended_query" else "description"
            // Agent "a1", recommended source, pool 5, shown 2, 3 categories gives
            // "a1:recommended_query:5:2:3".
            val exposureKey = listOf(
                onboardingAgentIdentity.orEmpty(),
                displaySource,
                getRecommendedQueries().size.toString(),
                displayedRecommendedQueries.size.toString(),
                onboardingCategories.size.toString(),
            ).joinToString(":")
            if (exposureKey != onboardingStateExposureKey) {
                onboardingStateExposureKey = exposureKey
                UtTrackManager.trackExposure(
                    ":::accio_page.onboarding_state_exp",
                    mapOf(
                        "contentType" to displaySource,
                        "recommendationPoolCount" to getRecommendedQueries().size.toString(),
                        "displayedQueryCount" to displayedRecommendedQueries.size.toString(),
                        "categoryCount" to onboardingCategories.size.toString(),
                        "agentId" to (selectedAgent?.id.orEmpty()),
                        "agentType" to (selectedAgent?.agentType.orEmpty()),
                        "rcLinkType" to viewModel.linkTypeFlow.value.name,
                    ),
                )
            }
        }
        if (onboardingQueries.isVisible && isResumed) {
            // Keyed on agent id and ordered category names, e.g. "a1:Design,Code".
            val exposureKey = "${selectedAgent?.id.orEmpty()}:${onboardingCategories.joinToString(",") { it.name }}"
            if (exposureKey != onboardingExposureKey) {
                onboardingExposureKey = exposureKey
                // categorySet is deduplicated and sorted, while categoryList keeps display order
                // and duplicates.
                UtTrackManager.trackExposure(
                    ":::accio_page.onboarding_exp",
                    mapOf(
                        "onboardingCount" to onboardingCategories.size.toString(),
                        "categorySet" to onboardingCategories.map { it.name }.distinct().sorted().joinToString(","),
                        "categoryList" to onboardingCategories.joinToString("|") { it.name },
                        "rcLinkType" to viewModel.linkTypeFlow.value.name,
                        "agentId" to (selectedAgent?.id.orEmpty()),
                        "agentType" to (selectedAgent?.agentType.orEmpty()),
                    ),
                )
            }
        }
    }

    /**
     * False when logged out, and for the "accio" agent while no agent is selected; otherwise true
     * only for an agent with an id and neither avatar field set.
     */
    private fun usesGeneratedAvatar(agent: AgentVO?): Boolean {
        if (agent == null || !isLoggedIn()) return false
        if (selectedAgent == null && agent.id == "accio") return false
        return agent.id.isNotBlank() && agent.avatarUrl.isNullOrBlank() && agent.avatar.isNullOrBlank()
    }

    private fun verifyMobileBindCode(
        sheet: WorkMobileBindDialog,
        accountId: String,
        countryCode: String,
        mobile: String,
        verifyCode: String,
    ) {
        // Only one bind action runs at a time; a second submit while the job is active is ignored.
        if (mobileBindActionJob?.isActive == true) return
        val verifyToken = mobileBindVerifyToken.orEmpty()
        // Without the token from the code request step, verification can't be sent, so the sheet
        // shows an error and nothing is launched.
        if (verifyToken.isBlank()) {
            sheet.showRequestError(getString(R.string.work_mobile_bind_no_verify_token))
            return
        }
        val repository = mobileBindRepository ?: return
        // Taken before the coroutine is launched, so the value passed on includes any dispatch
        // delay.
        val startedAt = SystemClock.elapsedRealtime()
        // Tied to the view lifecycle, so the job is cancelled when the fragment's view is
        // destroyed.
        mobileBindActionJob = viewLifecycleOwner.lifecycleScope.launch {
            verifyMobileBindCodeAction(
                accountId,
                repository,
                countryCode,
                mobile,
                verifyToken,
                verifyCode,
                sheet,
                startedAt,
            )
        }
    }

    private fun wrapOnboardingPill(
        content: View,
        heightPx: Int,
        marginStartPx: Int = 0,
        marginEndPx: Int = 0,
        marginTopPx: Int = 0,
        marginBottomPx: Int = 0,
    ): ShadowContainer {
        // ConstraintLayout resolves children by id, so content without one gets a generated id.
        if (content.id == View.NO_ID) content.id = View.generateViewId()
        content.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            heightPx,
        ).apply {
            // Constrained to all four parent sides, which centers the content in the pill.
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        }

        val pill = ShadowContainer(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                this.marginStart = marginStartPx
                this.marginEnd = marginEndPx
                this.topMargin = marginTopPx
                this.bottomMargin = marginBottomPx
            }
            isClickable = true
            isFocusable = true

            val normalColor = ContextCompat.getColor(
                context,
                R.color.work_switch_agent_pill_bg,
            )
            val pressedColor = ContextCompat.getColor(
                context,
                R.color.work_switch_agent_pill_pressed_bg,
            )
            // Half the height gives fully rounded ends, e.g. a 40px pill gets a 20px radius.
            val cornerRadius = heightPx / 2f
            setShadow(
                cornerRadius,
                cornerRadius,
                0x0D000000,
                0f,
                onboardingPillShadowDyPx().toFloat(),
                onboardingPillShadowBlurPx().toFloat(),
                normalColor,
            )

            var pressed = false // tracks the pill's pressed state
            fun applyPressed(value: Boolean) {
                // Skips repainting when the state is unchanged, since MOVE events arrive often.
                if (pressed == value) return
                pressed = value
                setInnerFillColor(if (value) pressedColor else normalColor)
            }
            setOnTouchListener { v, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> applyPressed(true)
                    // Dragging outside the pill clears the pressed fill, and moving back inside
                    // restores it.
                    MotionEvent.ACTION_MOVE -> applyPressed(event.x in 0f..v.width.toFloat() && event.y in 0f..v.height.toFloat())
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> applyPressed(false)
                }
                // Returning false leaves the event unconsumed, so normal click handling still
                // runs.
                false
            }
        }
        pill.addView(content)
        return pill
    }

    override fun bindSidebarOpener(opener: Runnable?) {
        sidebarOpener = opener
    }

    /**
     * Never consumes back presses.
     */
    override fun handleBackPressed(): Boolean = false

    override fun onAccountLogin(accountId: String) {
        WorkConnectionGuideBottomSheet.clearCache()
        viewModel.onAccountLogin(accountId)
        // Recorded before the reload is scheduled and before rendering below.
        homePreparedAccountId = accountId
        scheduleOnboardingReloadWhenAccountReady()
        renderAgent()
        renderLinkType(viewModel.linkTypeFlow.value)
        renderOnboardingForCurrentAgent()
        refreshHeaderButton(forceRefresh = true, source = "home.accountLogin")
        handleMobileBindLoginStateChangedIfReady()
        // The retry needs a view, so it is skipped while the view is absent.
        if (view != null) {
            startPendingExhibitionSrcRetry()
        }
        // Posted so cache warming runs after the current render work.
        view?.post { prewarmHeavyCaches() }
        if (isResumed) {
            // Resume handling runs again once the new account state has been applied.
            view?.post { onResumed() }
        }
    }
}
