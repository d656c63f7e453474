package com.galnetra.work.home

import android.alibaba.support.base.fragment.ParentBaseFragment
import android.os.SystemClock
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.galnetra.android.app.R
import com.galnetra.work.aichat.ChatPageDiagnostics
import com.galnetra.work.connectors.ConnectorBindingController
import com.galnetra.work.home.promotions.HomeTaskChatLaunch
import com.galnetra.work.home.widget.WorkAgentCarouselView
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.agentinstall.AccioWorkConversationOption
import com.galnetra.work.session.PendingReferenceStore
import com.galnetra.work.widget.ComposeBar
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import unnamed.DPLToast
import unnamed.MobileBindHomeGateState
import unnamed.MobileBindSupport
import unnamed.OnboardingCategory
import unnamed.OnboardingOption
import unnamed.OnboardingSample
import unnamed.OnboardingTracker
import unnamed.PermissionSheet
import unnamed.UtCustomEventTracker
import unnamed.UtTrackManager
import unnamed.ViewTimer

class AccioWorkFragment : ParentBaseFragment(), AccioWorkHomeController {
    internal lateinit var agentCarousel: WorkAgentCarouselView
    internal lateinit var composeBar: ComposeBar
    private lateinit var recommendedQueryContainer: LinearLayout
    internal var connectorBindingController: ConnectorBindingController? = null
    internal var environmentGuide: WorkEnvironmentGuideView? = null
    private var inputFromCategoryQuery: Boolean = false
    private var isCategoryQueryListDismissed: Boolean = false
    internal var isHomeVoiceInputVisible: Boolean = false
    private var lastChatLaunchId: String? = null
    // Set when a blank-area tap collapses the keyboard while keeping input focus.
    private var pendingBlankTapFocusClear: Boolean = false
    private var pendingResumeRetryCount: Int = 0
    internal var selectedAgent: AgentVO? = null
    internal var selectedConversationOption: AccioWorkConversationOption? = null
    private var selectedOnboardingCategoryIndex: Int? = null
    private var onboardingCategories: List<OnboardingCategory> = emptyList()
    private var onboardingOptions: List<OnboardingOption> = emptyList()
    private var displayedCategoryQueries: List<OnboardingSample> = emptyList()
    internal var environmentGuideExposure: ViewTimer = ViewTimer()
    private var mobileBindGateState: MobileBindHomeGateState = MobileBindHomeGateState()

    companion object {
        @JvmStatic
        fun preload() {}

        fun newInstance(): AccioWorkFragment {
            return AccioWorkFragment()
        }
    }

    private fun applyAttributionAfterLogin(fragment: AccioWorkFragment) {
        fragment.applyAttributionAgentDecisionIfReady()
    }

    private fun resumeAfterLogin(fragment: AccioWorkFragment) {
        fragment.resumePendingSubmitIfReady()
        fragment.scheduleDailyCreditsBannerRequest()
    }

    private fun refreshAfterShown(fragment: AccioWorkFragment) {
        fragment.bindHomeSpaceDiagnostics()
        fragment.applyAttributionAgentDecisionIfReady()
    }

    private fun refreshOnHomeVisible(fragment: AccioWorkFragment) {
        fragment.applyAttributionAgentDecisionIfReady()
        fragment.bindHomeSpaceDiagnostics()
        fragment.updateEnvironmentGuide()
    }

    private fun applyAttributionOnHomeVisibilityChanged(fragment: AccioWorkFragment) {
        fragment.applyAttributionAgentDecisionIfReady()
    }

    private fun applyAttributionOnResume(fragment: AccioWorkFragment) {
        fragment.applyAttributionAgentDecisionIfReady()
    }

    private fun bindDiagnosticsOnResume(fragment: AccioWorkFragment) {
        fragment.bindHomeSpaceDiagnostics()
    }

    private fun handlePendingStateOnResume(fragment: AccioWorkFragment) {
        fragment.presentPendingMobileBindIfNeeded()
        fragment.handleMobileBindLoginStateChangedIfReady()
        // Login space selection is shown here only when mobile bind is off.
        if (!MobileBindSupport.isEnabled(fragment.context)) {
            fragment.presentLoginSpaceSelectionIfNeeded()
        }
        fragment.showPcSpaceMismatchIfNeeded()
        // Each resume starts with a fresh retry budget before the pending submit is tried and
        // retried.
        fragment.pendingResumeRetryCount = 0
        fragment.resumePendingSubmitIfReady()
        fragment.maybeRetryPendingResume()
        fragment.updateEnvironmentGuide()
    }

    private fun renderOnboardingIfViewReady(fragment: AccioWorkFragment) {
        // Skips rendering before the view exists or the container is initialized, which would
        // otherwise throw on the lateinit access.
        if (fragment.view != null && fragment::recommendedQueryContainer.isInitialized) {
            fragment.renderOnboardingForCurrentAgent()
        }
    }

    private fun onBindStoreClicked(fragment: AccioWorkFragment, view: View) {
        // Without a binding provider there is nothing to open or log.
        val binding = fragment.firstBindingProvider() ?: return
        fragment.connectorBindingController?.staticslowLoad("bind_store", binding)
        fragment.connectorBindingController?.open(binding)
    }

    private fun trackAgentCardExposure(fragment: AccioWorkFragment, agent: AgentVO) {
        UtCustomEventTracker.track(
            ":::accio_message.agent_card_exp",
            2201,
            mapOf(
                "entrySource" to "home",
                "cardStyle" to "carousel",
                "agentId" to agent.id,
                "agentName" to agent.name,
                "agentType" to agent.agentType.orEmpty(),
                "rcLinkType" to fragment.viewModel.linkTypeFlow.value.name,
            ),
        )
    }

    private fun onAgentSwitcherClicked(fragment: AccioWorkFragment, view: View) {
        fragment.openHomeAgentSwitcher()
    }

    private fun onCarouselPreviewChanged(view: View, fragment: AccioWorkFragment, speaking: Boolean) {
        // The view stays disabled for as long as the carousel preview is speaking.
        view.isEnabled = !speaking
        if (speaking) {
            fragment.beginCarouselContentPreview()
        } else {
            fragment.endCarouselContentPreview()
        }
    }

    private fun isHeroSwipeTouch(fragment: AccioWorkFragment, x: Float, y: Float): Boolean {
        // Touches in the hero area count as swipes only when the carousel has agents to swipe to.
        return fragment.agentCarousel.hasSwipeableAgents && fragment.isInsideHeroSwipeArea(x, y)
    }

    private fun onBlankAreaClicked(fragment: AccioWorkFragment, view: View) {
        if (!fragment.isHomeKeyboardVisible() || fragment.isHomeVoiceInputVisible) return
        // Set before the hide call so it is already in place if anything reacts while the keyboard
        // hides.
        fragment.pendingBlankTapFocusClear = true
        if (!fragment.composeBar.hideKeyboardKeepingInputFocus()) {
            // Cleared when the hide reports false, so the flag doesn't linger into a later
            // keyboard change.
            fragment.pendingBlankTapFocusClear = false
        }
    }

    // Slides the compose bar and its companion view back into place when the connector entry toggles.
    private fun onComposeBarLayoutChanged(
        fragment: AccioWorkFragment,
        connectorEntryVisible: Ref.BooleanRef,
        companionView: View,
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // The latest visibility is stored before any early exit, so the next layout pass compares
        // against the current state, not the last animated one.
        val visible = fragment.composeBar.isConnectorEntryVisible
        val changed = visible != connectorEntryVisible.element
        connectorEntryVisible.element = visible
        // Animates only when the connector entry actually flipped, the bar moved vertically, it
        // had a real height before (oldBottom > oldTop), and the fragment is resumed.
        if (changed && top != oldTop && oldBottom > oldTop && fragment.isResumed) {
            if (fragment.composeBar.isShown && !fragment.isHomeKeyboardVisible() &&
                !fragment.isHomeVoiceInputVisible && fragment.agentMotionEnabled()
            ) {
                // Puts the view back where it was drawn, including any translation still in
                // flight. Example: oldTop 800, translationY 0, top 760 gives offset 40, which then
                // eases to 0 over 240 ms.
                val offset = oldTop.toFloat() + fragment.composeBar.translationY - top
                for (target in listOf(fragment.composeBar, companionView)) {
                    // Cancelled first so a running slide can't overwrite the new start offset.
                    target.animate().cancel()
                    target.translationY = offset
                    target.animate().translationY(0f).setDuration(240L)
                        .setInterpolator(PathInterpolator(0.42f, 0f, 0.58f, 1f)).start()
                }
            }
        }
    }

    private fun observeSpaceDidSwitch() {
        // Tied to the view lifecycle, so collection stops when the view is destroyed and restarts
        // with a new one.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.spaceEvents.collect { event ->
                if (event is AppSpaceEvent.SpaceDidSwitch) {
                    renderSpaceState(AccioWorkRuntime.runtimeStateFlow.value)
                    if (event.target == AppSpaceKind.MOBILE_BIND) {
                        updateSetDefaultCheckVisibility(selectedAgent)
                    }
                    updateEnvironmentGuide()
                }
            }
        }
    }

    private fun onAppReturnedToForeground() {
        // The gate state only tracks foreground returns while mobile bind is enabled.
        if (!MobileBindSupport.isEnabled(context)) {
            return
        }
        mobileBindGateState = mobileBindGateState.onForeground(
            mobileBindAccountId(),
        )
    }

    private fun onEnvironmentGuideTimeout() {
        val shown = environmentGuide ?: return
        // A guide that is hidden or no longer allowed pauses its exposure instead of completing.
        if (!canShowEnvironmentGuide() || !shown.isShown) {
            pauseEnvironmentGuide()
            return
        }
        // Zero means the required exposure time has passed; otherwise the same runnable is posted
        // again for the remaining time.
        val delayMillis = environmentGuideExposure.remainingDelay(SystemClock.uptimeMillis())
        if (delayMillis == 0L) {
            completeEnvironmentGuide()
        } else {
            shown.postDelayed(environmentGuideAutoDismiss, delayMillis)
        }
    }

    private fun onModeClicked() {
        // Checked before the sheet opens; the same toast is shown again if the device goes offline
        // during the update.
        if (!viewModel.isPcOnline()) {
            DPLToast.show(
                requireContext(),
                getString(R.string.work_permission_device_offline_toast),
            )
            return
        }
        PermissionSheet.create(
            composeBar.modeButton(),
            viewModel.aiEnabled.value,
        ) { bypassSandbox ->
            viewModel.updateBypassSandbox(
                bypassSandbox,
                {
                    DPLToast.show(
                        requireContext(),
                        getString(R.string.work_permission_device_offline_toast),
                    )
                },
                { message ->
                    DPLToast.show(requireContext(), message)
                },
            )
        }
    }

    private fun onOnboardingCategoryClick(category: OnboardingCategory, categoryIndex: Int) {
        // Cleared even if the category is then ignored, so a pending blank-tap focus clear won't
        // act on the focus requested below.
        pendingBlankTapFocusClear = false
        // Ignores taps from a category that is no longer in the current list.
        if (!onboardingCategories.contains(category)) return
        UtTrackManager.click(
            ":::accio_page.onboarding_bubble_clk",
            mapOf(
                "category" to category.name,
                "position" to categoryIndex.toString(),
                "sampleCount" to category.samples.size.toString(),
                "agentId" to (selectedAgent?.id.orEmpty()),
                "agentType" to (selectedAgent?.agentType.orEmpty()),
                "rcLinkType" to viewModel.linkTypeFlow.value.name,
            ),
        )
        selectedOnboardingCategoryIndex = categoryIndex
        inputFromCategoryQuery = false
        isCategoryQueryListDismissed = false
        val prefix = category.title
        val suffix = category.hint
        composeBar.setHomeCategory(
            prefix,
            suffix,
        )
        renderCategoryQueries(category, categoryIndex)
        updateOnboardingVisibility()
        composeBar.requestFocusAndShowKeyboard()
        // Must follow renderCategoryQueries, since the count and positions come from
        // displayedCategoryQueries.
        UtTrackManager.exposure(
            ":::accio_page.onboarding_panel_exp",
            mapOf(
                "category" to category.name,
                "categoryPosition" to categoryIndex.toString(),
                "sampleCount" to displayedCategoryQueries.size.toString(),
                "samplePositionList" to samplePositionList(displayedCategoryQueries, category.samples),
                "agentId" to (selectedAgent?.id.orEmpty()),
                "agentType" to (selectedAgent?.agentType.orEmpty()),
                "rcLinkType" to viewModel.linkTypeFlow.value.name,
            ),
        )
    }

    private fun onOnboardingOptionClick(option: OnboardingOption) {
        if (!onboardingOptions.contains(option)) return
        val actionLink = option.action
        UtTrackManager.click(
            ":::accio_page.onboarding_option_clk",
            mapOf(
                "optionName" to option.name,
                "optionId" to option.ids.joinToString(","),
                "actionType" to actionLink.actionType,
                "selectedOptionId" to (selectedConversationOption?.id.orEmpty()),
                "agentId" to (selectedAgent?.id.orEmpty()),
                "agentType" to (selectedAgent?.agentType.orEmpty()),
            ),
        )
        when (actionLink.actionType) {
            "native_page" -> {
                // Only the ticket page is handled natively; other native_page links do nothing.
                if (actionLink.pageUri == "accio://eventpack/ticket") {
                    showEventpackTicketSheet("onboarding_option")
                }
            }

            else -> {
                // Does nothing when the fragment is no longer attached to an activity.
                activity?.let { android.nirvana.core.bus.route.c.j().k().jumpPage(it, actionLink.jumpUrl) }
            }
        }
    }

    private fun onboardingPillShadowBlurPx(): Int = dp(8)

    private fun onboardingPillShadowDyPx(): Int = dp(1)

    /**
     * Bottom room for the pill shadow is blur plus vertical offset, e.g. 8dp + 1dp = 9dp.
     */
    private fun onboardingPillShadowBottomPadPx(): Int =
        ceil((onboardingPillShadowBlurPx() + onboardingPillShadowDyPx()).toDouble()).toInt()

    private fun onboardingCategoryBubbleHeightPx(): Int = dp(40)

    private fun onboardingCategoryBubblePaddingPx(): Int = dp(12)

    private fun onboardingCategoryBubbleGapPx(): Int = dp(8)

    private fun onboardingBubbleTitleSp(): Float = 14f

    private fun onboardingAgent(): AgentVO? {
        if (isLoggedIn) {
            if (AccioWorkRuntime.runtimeStateFlow.value.isMobileBindSpace) {
                // Mobile-bind: don't fall back to selectedAgent.
                return viewModel.resolveSelectedAgent()
            }
            // Otherwise prefer the view model's agent and fall back to selectedAgent.
            return viewModel.resolveSelectedAgent() ?: selectedAgent
        }

        // Logged-out users get no onboarding agent.
        return null
    }

    internal fun openChat(event: ChatLaunch.OpenChat) {
        // Recorded before dispatch, so it holds this launch id even if dispatch throws.
        lastChatLaunchId = event.chatLaunchId
        ChatPageDiagnostics.record(
            event.chatLaunchId,
            "home_route_enter",
            mapOf(
                "queryLength" to event.question.length.toString(),
                "attachmentCount" to event.attachments.size.toString(),
                "rcLinkType" to event.linkType.name,
            ),
        )
        // Created only when a cached setup exists; its callback stops refreshing when the launch
        // reports failure.
        var launchTask: HomeTaskChatLaunch? = null
        try {
            val setup = viewModel.cachedSetup
            if (setup != null) {
                launchTask = HomeTaskChatLaunch(requireActivity().application, event.chatLaunchId) { success ->
                    if (!success) setup.setRefreshing(false)
                }
            }
            dispatchChat(event)
        } catch (error: Throwable) {
            launchTask?.fail()
            PendingReferenceStore.findReference(
                event.question,
                viewModel.getAgentKey(event.connectorSelection),
                event.onboardingReferenceId,
            )?.let { OnboardingTracker.reportResult(it.itemId, "navigation_failed", "navigation") }
            ChatPageDiagnostics.record(
                event.chatLaunchId,
                "home_route_exception",
                mapOf(
                    "errorType" to error.javaClass.name,
                ),
            )
            // Read again rather than using setup, so whatever setup is current at failure stops
            // refreshing.
            viewModel.cachedSetup?.setRefreshing(false)
            // With a cached setup the failure is absorbed once its refreshing state is reset.
            // Without one it is rethrown to the caller.
            if (viewModel.cachedSetup == null) {
                throw error
            }
        }
    }

    internal val environmentGuideAutoDismiss = Runnable {
        onEnvironmentGuideTimeout()
    }
}
