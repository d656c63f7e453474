package com.galnetra.work.home

import android.alibaba.member.base.MemberInterface
import android.alibaba.support.base.fragment.ParentBaseFragment
import android.alibaba.track.base.BusinessTrackInterface
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.transition.TransitionManager
import com.galnetra.android.app.R
import com.galnetra.work.aichat.ChatPageDiagnostics
import com.galnetra.work.connectors.ConnectorBindingController
import com.galnetra.work.home.dialog.WorkEnvironmentController
import com.galnetra.work.home.promotions.HomeTaskCardsSheet
import com.galnetra.work.home.widget.HomeEnvironmentLoadingView
import com.galnetra.work.home.widget.WorkAgentCarouselView
import com.galnetra.work.home.widget.WorkHomeSwipeLayout
import com.galnetra.work.mobilebind.AccioWorkMobileBindRepository
import com.galnetra.work.mobilebind.WorkMobileBindDialog
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.session.PendingReferenceStore
import com.galnetra.work.space.PcSpaceMismatchDialog
import com.galnetra.work.widget.ComposeAttachController
import com.galnetra.work.widget.ComposeBar
import com.galnetra.work.widget.ComposeModelPanelController
import com.galnetra.work.widget.ComposePluginPanelController
import com.galnetra.work.widget.ComposeSkillPanelController
import com.galnetra.work.widget.voice.ComposeVoiceController
import kotlinx.coroutines.Job
import unnamed.CarouselDesktopGuide
import unnamed.DailyCreditsPanel
import unnamed.HomeAgentEntry
import unnamed.MembershipInfo
import unnamed.MobileBindHomeGateState
import unnamed.OnboardingEntryTracker
import unnamed.PromotionNotice
import unnamed.PromotionTopRight
import unnamed.SpaceDiagnosticsReporter

class AccioWorkFragment : ParentBaseFragment(), AccioWorkHomeController {
    private lateinit var agentCarousel: WorkAgentCarouselView
    private lateinit var attachController: ComposeAttachController
    private var carouselDesktopGuide: CarouselDesktopGuide? = null
    private lateinit var categoryQueryViewport: View
    private lateinit var composeBar: ComposeBar
    private var connectorBindingController: ConnectorBindingController? = null
    private var conversationOptionEntry: View? = null
    private var conversationOptionShadow: View? = null
    private var currentSubscriptionPayload: MembershipInfo? = null
    private var dailyCreditsRequestAccountId: String? = null
    private var dailyCreditsRequestGeneration: Long = 0L
    private var dailyCreditsVisibilityAccountId: String? = null
    private var dailyCreditsWindowFocusRoot: View? = null
    private var environmentController: WorkEnvironmentController? = null
    private var foregroundWatcherHost: Application? = null
    private var homeAgentEntry: HomeAgentEntry? = null
    private var homeAgentEntryView: View? = null
    private var homeExposureTracked = false
    private var homePreparedAccountId: String? = null
    private var homeSpacePresentationAccountId: String? = null
    private var homeTaskSheet: HomeTaskCardsSheet? = null
    /**
     * A null value means the host has not reported visibility yet.
     */
    private var isHomeVisibleByHost: Boolean? = null
    private var isHomeVoiceInputVisible = false
    private var lastChatLaunchId: String? = null
    private var mobileBindActionJob: Job? = null
    private var mobileBindCheckJob: Job? = null
    private var mobileBindRepository: AccioWorkMobileBindRepository? = null
    private var mobileBindSheet: WorkMobileBindDialog? = null
    private var mobileBindVerifyToken: String? = null
    private lateinit var modelPanelController: ComposeModelPanelController
    private var onboardingAccountReadyJob: Job? = null
    private var onboardingExposureKey: String? = null
    private var onboardingStateExposureKey: String? = null
    private var pcSpaceGuide: PcSpaceMismatchDialog? = null
    private var pendingDailyCreditsPanel: DailyCreditsPanel? = null
    private var pendingExhibitionSrcJob: Job? = null
    private var pendingMobileBindAccountId: String? = null
    private var pendingOptionSubmitPollJob: Job? = null
    private var pendingPromotionNotice: PromotionNotice? = null
    private var pendingResumeRetryCount = 0
    private var pendingSubmit: PendingSubmit? = null
    private lateinit var pluginPanelController: ComposePluginPanelController
    private var preserveOnboardingAskStartForChatHandoff = false
    private var previewHomeAgent: AgentVO? = null
    private var previousSoftInputMode: Int? = null
    private var promotionTopRight: PromotionTopRight? = null
    private var recommendedExposureKey: String? = null
    private var selectedAgent: AgentVO? = null
    private var shownPcSpaceMismatch: AccioWorkRuntime.PcSpaceMismatch? = null
    private lateinit var skillPanelController: ComposeSkillPanelController
    private lateinit var topEnvironment: View
    private lateinit var topEnvironmentLoading: HomeEnvironmentLoadingView
    private var voiceController: ComposeVoiceController? = null

    // Assigned when the fragment is constructed.
    private val categoryQueryLayoutListener: View.OnLayoutChangeListener
    private val homeEntryAnalytics: OnboardingEntryTracker
    private val environmentGuideLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
    private val environmentGuideFocusListener: ViewTreeObserver.OnWindowFocusChangeListener
    private val dailyCreditsWindowFocusListener: ViewTreeObserver.OnWindowFocusChangeListener
    private var mobileBindGateState: MobileBindHomeGateState
    private val spaceDiagnostics: SpaceDiagnosticsReporter
    private val mobileBindPresentPoll: Runnable

    companion object {
        private var isDailyCreditsBannerDismissedInSession = false

        @JvmStatic
        fun newInstance(): AccioWorkFragment = AccioWorkFragment()
    }

    override fun onAccountLogout(accountId: String?) {
        homeSpacePresentationAccountId = null
        shownPcSpaceMismatch = null
        onboardingAccountReadyJob?.cancel()
        onboardingAccountReadyJob = null
        // Only the space presentation and the onboarding wait are cleared unconditionally; the
        // rest of the reset runs only when the view model reports that the account actually
        // switched.
        if (!viewModel.onAccountSwitched(accountId)) return
        homeTaskSheet?.close("scope_changed")
        previewHomeAgent = null
        // Advances the generation so a value captured by any request started before the switch no
        // longer equals the current one.
        dailyCreditsRequestGeneration += 1
        dailyCreditsRequestAccountId = null
        dailyCreditsVisibilityAccountId = null
        // This flag lives in the companion, so it is shared by every instance for the whole
        // process and survives view recreation. It is reset on account switch so the new account
        // can see the banner again.
        isDailyCreditsBannerDismissedInSession = false
        pendingDailyCreditsPanel = null
        pendingPromotionNotice = null
        promotionTopRight = null
        hideDailyCreditsBanner(reason = "logout")
        pendingSubmit = null
        homePreparedAccountId = null
        pendingResumeRetryCount = 0
        resetMobileBindGate()
        selectedAgent = null
        releaseAttributedOpening()
        setPendingAttributedHomeSelection(null)
        resetExhibitionState()
        // composeBar is lateinit and is unset if logout arrives before the view is built.
        if (::composeBar.isInitialized) {
            composeBar.clear()
        }
        renderAgent()
        renderLinkType(viewModel.linkTypeFlow.value)
        currentSubscriptionPayload = null
        renderHeaderButton(HomeGuideState.Unavailable)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // attachController is lateinit. When it consumes the result, super is skipped so the
        // result is not handled twice.
        if (::attachController.isInitialized && attachController.onActivityResult(requestCode, resultCode, data)) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The auth and subscription callbacks are registered from onCreate to onDestroy, so they
        // can fire while no view exists. That is why onAccountLogout checks lateinit views before
        // touching them.
        MemberInterface.getInstance().registerAuthListener(authLifecycleListener)
        MemberInterface.getInstance().addSubscriptionCallback(subscriptionResultCallback)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_accio_work, container, false)

    override fun onDestroy() {
        MemberInterface.getInstance().unregisterAuthListener(authLifecycleListener)
        MemberInterface.getInstance().removeSubscriptionCallback(subscriptionResultCallback)
        super.onDestroy()
    }

    override fun onDestroyView() {
        (view as? WorkHomeSwipeLayout)?.apply {
            canStartSwipe = null
            onSwipeStart = null
            onSwipeMove = null
            onSwipeEnd = null
        }
        finishCarouselContentPreview()
        (view as? ViewGroup)?.let(TransitionManager::endTransitions)
        cancelRecommendedQueryAnimations()
        connectorBindingController?.cancelPendingWork()
        connectorBindingController = null
        if (::topEnvironmentLoading.isInitialized) {
            topEnvironmentLoading.setAnimationEnabled(false)
        }
        homeTaskSheet?.detachForRecreation()
        homeTaskSheet = null
        homeAgentEntryView = null
        homeAgentEntry = null
        homeEntryAnalytics.resetState()
        spaceDiagnostics.stop()
        pcSpaceGuide?.dismiss()
        pcSpaceGuide = null
        lastChatLaunchId?.let { launchId ->
            ChatPageDiagnostics.logEvent(launchId, "home_view_destroy")
        }
        lastChatLaunchId = null
        pendingExhibitionSrcJob?.cancel()
        pendingExhibitionSrcJob = null
        pendingOptionSubmitPollJob?.cancel()
        pendingOptionSubmitPollJob = null
        conversationOptionEntry = null
        conversationOptionShadow = null
        agentCarousel.setHomeVisible(false)
        carouselDesktopGuide?.dismiss()
        carouselDesktopGuide = null
        previewHomeAgent = null
        // ViewTreeObserver methods throw IllegalStateException once the observer is no longer
        // alive, so removal happens only on a live one.
        view
            ?.viewTreeObserver
            ?.takeIf { it.isAlive }
            ?.let { observer ->
                observer.removeOnGlobalLayoutListener(environmentGuideLayoutListener)
                observer.removeOnWindowFocusChangeListener(environmentGuideFocusListener)
            }
        pauseEnvironmentGuide()
        foregroundWatcherHost?.unregisterActivityLifecycleCallbacks(foregroundWatcher)
        foregroundWatcherHost = null
        foregroundWatcher.clear()
        view?.removeCallbacks(mobileBindPresentPoll)
        cancelDailyCreditsBannerReadinessRetry()
        // The focus listener was added to this stored root's observer, which may differ from the
        // fragment view's own observer. It is removed from that root with the same liveness guard.
        dailyCreditsWindowFocusRoot
            ?.viewTreeObserver
            ?.takeIf { it.isAlive }
            ?.removeOnWindowFocusChangeListener(dailyCreditsWindowFocusListener)
        dailyCreditsWindowFocusRoot = null
        // Same generation bump as on account switch, so requests begun for the old view no longer
        // match.
        dailyCreditsRequestGeneration += 1
        dailyCreditsRequestAccountId = null
        dailyCreditsVisibilityAccountId = null
        pendingDailyCreditsPanel = null
        pendingPromotionNotice = null
        isHomeVisibleByHost = null
        hideDailyCreditsBanner(reason = "page_leave")
        if (::categoryQueryViewport.isInitialized) {
            categoryQueryViewport.removeOnLayoutChangeListener(categoryQueryLayoutListener)
        }
        if (::composeBar.isInitialized) {
            composeBar.removeOnLayoutChangeListener(categoryQueryLayoutListener)
            composeBar.onHomeFooterLayoutChanged = null
        }
        view?.findViewById<View>(R.id.accio_work_top_bar)
            ?.removeOnLayoutChangeListener(categoryQueryLayoutListener)
        removeKeyboardVisibilityTracking()
        // The soft input mode belongs to the activity window, which outlives this view. Without
        // restoring the saved mode, the next screen would inherit home's mode.
        previousSoftInputMode?.let { mode ->
            requireActivity().window.setSoftInputMode(mode)
        }
        previousSoftInputMode = null
        voiceController?.destroy()
        voiceController = null
        isHomeVoiceInputVisible = false
        if (::modelPanelController.isInitialized) {
            modelPanelController.dismissSheet()
        }
        if (::pluginPanelController.isInitialized) {
            pluginPanelController.dismissPopup()
        }
        if (::skillPanelController.isInitialized) {
            skillPanelController.dismissPopup()
        }
        onboardingAccountReadyJob?.cancel()
        onboardingAccountReadyJob = null
        environmentController = null
        mobileBindCheckJob?.cancel()
        mobileBindCheckJob = null
        mobileBindActionJob?.cancel()
        mobileBindActionJob = null
        // The gate state is non-null, so it is replaced with a fresh instance instead of being
        // cleared.
        mobileBindGateState = MobileBindHomeGateState()
        mobileBindVerifyToken = null
        pendingMobileBindAccountId = null
        mobileBindSheet?.dismissDialog()
        mobileBindSheet = null
        mobileBindRepository = null
        // The base call comes last because every step above still reads the view or the lateinit
        // views.
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (::topEnvironment.isInitialized) {
            renderLinkType(viewModel.linkTypeFlow.value)
        }
        if (::agentCarousel.isInitialized) {
            // The carousel counts as visible only when the fragment is shown and resumed, and the
            // host has not said false. An unreported (null) host state counts as visible.
            agentCarousel.setHomeVisible(!hidden && isResumed && isHomeVisibleByHost != false)
        }
        if (hidden) {
            spaceDiagnostics.stop()
            pauseEnvironmentGuide()
            leaveDailyCreditsVisibility()
        } else {
            // Posting defers the refresh to a later pass of the main message loop, after the show
            // change has been applied.
            view?.post { refreshHomeAfterShow() }
            scheduleDailyCreditsBannerRequest()
        }
    }

    override fun onHomeVisibilityChanged(visible: Boolean) {
        // Repeated reports are ignored. Because the field starts as null, the first report always
        // proceeds.
        if (isHomeVisibleByHost == visible) return
        isHomeVisibleByHost = visible
        if (::topEnvironment.isInitialized) {
            renderLinkType(viewModel.linkTypeFlow.value)
        }
        if (::agentCarousel.isInitialized) {
            agentCarousel.setHomeVisible(visible && isResumed && !isHidden)
        }
        if (visible) {
            releaseAttributedOpening()
            viewModel.resetAttributionState()
            view?.post { refreshHomeOnVisibility() }
        } else {
            spaceDiagnostics.stop()
            pauseEnvironmentGuide()
        }
        // Banner handling is kept separate from the rest of the visibility work. On hide, any
        // readiness retry is cancelled before the banner is removed.
        if (!visible) {
            cancelDailyCreditsBannerReadinessRetry()
            hideDailyCreditsBanner(false, "page_leave")
        } else {
            scheduleDailyCreditsBannerRequest()
            view?.post { refreshDailyCreditsOnVisibility() }
        }
    }

    override fun onPause() {
        if (::topEnvironmentLoading.isInitialized) {
            topEnvironmentLoading.setAnimationEnabled(false)
        }
        spaceDiagnostics.stop()
        if (::agentCarousel.isInitialized) {
            agentCarousel.setHomeVisible(false)
        }
        lastChatLaunchId?.let { launchId ->
            ChatPageDiagnostics.logEvent(launchId, "home_pause")
        }
        pauseEnvironmentGuide()
        leaveDailyCreditsVisibility()
        // Exposure keys are cleared on pause so the same exposures are reported again after the
        // next resume.
        homeExposureTracked = false
        onboardingExposureKey = null
        recommendedExposureKey = null
        onboardingStateExposureKey = null
        // This is a one-shot flag. It keeps the pending reference through exactly one pause for
        // the chat handoff, then is cleared so the following pause discards the reference as
        // usual.
        if (preserveOnboardingAskStartForChatHandoff) {
            preserveOnboardingAskStartForChatHandoff = false
        } else {
            PendingReferenceStore.clearPending()
        }
        BusinessTrackInterface.getInstance().leavePage("accio_work_home")
        RemoteEventReporter.resetTrackerState()
        super.onPause()
    }

}
