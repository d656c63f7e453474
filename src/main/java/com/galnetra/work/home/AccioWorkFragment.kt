package com.galnetra.work.home

import android.alibaba.member.authlife.AuthLifecycleListener
import android.alibaba.member.base.MemberInterface
import android.alibaba.support.base.fragment.ParentBaseFragment
import android.animation.ValueAnimator
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import com.galnetra.work.connectors.ConnectorBindingController
import com.galnetra.work.home.dialog.WorkEnvironmentController
import com.galnetra.work.home.promotions.HomeTaskCardsSheet
import com.galnetra.work.home.widget.HomeAgentContentTransition
import com.galnetra.work.home.widget.HomeEnvironmentLoadingView
import com.galnetra.work.home.widget.WorkAgentCarouselView
import com.galnetra.work.mobilebind.AccioWorkMobileBindRepository
import com.galnetra.work.mobilebind.WorkMobileBindDialog
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.agentinstall.AccioWorkConversationOption
import com.galnetra.work.sdk.view.ShadowContainer
import com.galnetra.work.space.PcSpaceMismatchDialog
import com.galnetra.work.widget.ComposeAttachController
import com.galnetra.work.widget.ComposeAttachmentItem
import com.galnetra.work.widget.ComposeAttachmentUploader
import com.galnetra.work.widget.ComposeBar
import com.galnetra.work.widget.ComposeModelPanelController
import com.galnetra.work.widget.ComposePluginPanelController
import com.galnetra.work.widget.ComposeSkillPanelController
import com.galnetra.work.widget.voice.ComposeVoiceController
import com.alibaba.intl.android.picture.widget.LoadableImageView
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.Job
import unnamed.AccountSession
import unnamed.CarouselDesktopGuide
import unnamed.CollectionUtils2
import unnamed.DailyCreditsPanel
import unnamed.DynamicCopyRepository
import unnamed.HomeAgentEntry
import unnamed.MembershipInfo
import unnamed.MobileBindHomeGateState
import unnamed.OnboardingCategory
import unnamed.OnboardingEntryTracker
import unnamed.OnboardingOption
import unnamed.OnboardingSample
import unnamed.PromotionNotice
import unnamed.PromotionTopRight
import unnamed.SetFactory
import unnamed.SpaceDiagnosticsReporter
import unnamed.StringUtils4
import unnamed.ViewTimer
import unnamed.AccioWorkOnboardingConfig

class AccioWorkFragment : ParentBaseFragment(), AccioWorkHomeController {
    companion object {
        private const val TAG = "AccioWork-Fragment"
        private const val HOME_PAGE_ID = "accio_work_home"
        private const val PLUGIN_ROUTE_TAG = "AccioWork-PluginRoute"
        private const val ONBOARDING_TAG = "AccioWork-Onboarding"
        private const val EVENTPACK_TICKETS_FQCN = "com.galnetra.android.home.eventpack.EventpackTicketsBottomSheet"
        private const val EVENTPACK_TICKETS_TAG = "eventpack_tickets"
        private const val KEYBOARD_VISIBLE_HEIGHT_RATIO = 0.15f
        /**
         * One presentation round is 40 ticks of 250 ms, or 10 s. Up to 3 rounds gives at most 30 s
         * of polling.
         */
        private const val MOBILE_BIND_PRESENT_INTERVAL_MS = 250L
        private const val MOBILE_BIND_PRESENT_MAX_ROUNDS = 3
        private const val MOBILE_BIND_PRESENT_TICKS_PER_ROUND = 40
        /**
         * Polling runs 40 times at 250 ms, or about 10 s, in total.
         */
        private const val PENDING_OPTION_SUBMIT_POLL_INTERVAL_MS = 250L
        private const val PENDING_OPTION_SUBMIT_POLL_COUNT = 40
        /**
         * 5 × 60 × 1000 = 300 000 ms, which is five minutes.
         */
        private const val PENDING_OPTION_SUBMIT_TTL_MS = 5 * 60 * 1000L
        /**
         * Up to 60 retries at 250 ms gives about 15 s of waiting for readiness.
         */
        private const val DAILY_CREDITS_READINESS_RETRY_INTERVAL_MS = 250L
        private const val DAILY_CREDITS_READINESS_MAX_RETRY_COUNT = 60
        /**
         * The banner stays for 5 s unless it is dismissed earlier.
         */
        private const val DAILY_CREDITS_BANNER_DISPLAY_DURATION_MS = 5_000L
        private const val DAILY_CREDITS_EXPOSURE_EVENT = ":::accio_page.daily_credits_exp"
        private const val DAILY_CREDITS_DISAPPEAR_EVENT = ":::accio_page.daily_credits_disappear"
        private const val DAILY_CREDITS_DISAPPEAR_REASON_AUTO_DISMISS = "auto_dismiss"
        private const val DAILY_CREDITS_DISAPPEAR_REASON_CLOSE_BUTTON = "close_button"
        private const val DAILY_CREDITS_DISAPPEAR_REASON_LOGOUT = "logout"
        private const val DAILY_CREDITS_DISAPPEAR_REASON_PAGE_LEAVE = "page_leave"
        private const val DAILY_CREDITS_DISAPPEAR_REASON_CONTENT_UNAVAILABLE = "content_unavailable"
        /**
         * Lives in the companion, so it is shared by every instance of this fragment for the life
         * of the process. A dismissal survives a new fragment instance.
         */
        private var isDailyCreditsBannerDismissedInSession = false

        @JvmStatic
        fun prepare() = Unit

        @JvmStatic
        fun newInstance(): AccioWorkFragment = AccioWorkFragment()
    }

    // Home interaction and render state.
    private lateinit var heroStack: ViewGroup
    private lateinit var assistantHero: OverflowNestedScrollView
    /**
     * Created on first access, not when the fragment is constructed.
     */
    private val viewModel by lazy { viewModelFor(this) }
    internal lateinit var agentCarousel: WorkAgentCarouselView
    private lateinit var agentDesc: TextView
    private lateinit var recommendedQueryContainer: LinearLayout
    private lateinit var categoryQueryContainer: LinearLayout
    private lateinit var categoryQueryViewport: View
    internal var recommendedQueryAnimationGeneration = 0
    internal val recommendedQuerySweeps = mutableListOf<ValueAnimator>()
    internal var isHomeVoiceInputVisible: Boolean = false
    private var isCategoryQueryListDismissed: Boolean = false
    private var inputFromCategoryQuery: Boolean = false

    // Home-only voice capture and toolbar UI.
    internal lateinit var composeBar: ComposeBar
    // Home-only voice capture owned by the input surface.
    private var voiceController: ComposeVoiceController? = null

    // Onboarding and content cache.
    private lateinit var onboardingQueryContainer: LinearLayout
    /**
     * Starts as the empty config, never null, so it can be read before any config loads.
     */
    internal var onboardingConfig: AccioWorkOnboardingConfig = AccioWorkOnboardingConfig.empty()
    private var onboardingCategories: List<OnboardingCategory> = CollectionUtils2.emptyList()
    private var onboardingOptions: List<OnboardingOption> = CollectionUtils2.emptyList()
    private var recommendationCategories: List<OnboardingCategory> = CollectionUtils2.emptyList()
    private var onboardingAgentIdentity: String? = null
    /**
     * Generation counter for onboarding loads, used the same way to spot results from an earlier
     * load.
     */
    private var onboardingGeneration = 0L
    /**
     * A linked map, so iteration follows insertion order.
     */
    private val carouselContents: MutableMap<String, CarouselContent> = linkedMapOf()
    // Host visibility, selected agent, and agent content rendering.
    internal var isHomeVisibleByHost: Boolean? = null
    internal var selectedAgent: AgentVO? = null
    internal var previewHomeAgent: AgentVO? = null
    private var previewHomeAgentScope: String? = null
    private var previewHomeAgentIsLocalDefault = false
    private var carouselRenderScope: String? = null
    internal var finishingCarouselPreview = false
    internal var deferredCarouselRender = false
    internal var homeAgentEntry: HomeAgentEntry? = null
    internal var homeTaskBlockedReason: String? = null
    internal var homeTaskSheet: HomeTaskCardsSheet? = null
    internal var homeAgentEntryView: View? = null
    internal val homeEntryAnalytics = OnboardingEntryTracker()

    // Home connector and attachment flows.
    private lateinit var attachController: ComposeAttachController
    internal lateinit var skillPanelController: ComposeSkillPanelController
    internal lateinit var pluginPanelController: ComposePluginPanelController
    private lateinit var modelPanelController: ComposeModelPanelController
    private lateinit var attachmentUploader: ComposeAttachmentUploader
    internal val pendingAttachments = mutableListOf<ComposeAttachmentItem>()
    private var previewQueryPluginIds: Set<String> = SetFactory.emptySet()
    private var pluginSelectionRevision = 0L
    internal var latestSkillQuery: String = ""
    internal var connectorBindingController: ConnectorBindingController? = null

    // Entry points and home navigation.
    private lateinit var headerButtonContainer: View
    private lateinit var creditButtonContainer: View
    private lateinit var freeUserButtonContainer: View
    private lateinit var creditText: TextView
    private lateinit var freeUserUpgradeText: TextView
    private lateinit var freeUserUpgradeIcon: ImageView
    private var menuDotView: View? = null
    internal var lastHeaderButtonState: HomeGuideState? = null
    internal var currentSubscriptionPayload: MembershipInfo? = null
    /**
     * A counter that lets responses be matched to the latest request.
     */
    internal var subscriptionRequestId = 0L
    internal var environmentGuide: WorkEnvironmentGuideView? = null
    internal var environmentGuideExposure = ViewTimer()
    internal var environmentGuideExposureTracked = false
    internal val environmentGuideAutoDismiss = Runnable {
        autoDismissEnvironmentGuide(this)
    }
    private var lastRecommendationAgentKey: String? = null
    private var previousSoftInputMode: Int? = null
    private var keyboardDecorView: View? = null
    private var keyboardLayoutListener: android.view.ViewTreeObserver.OnGlobalLayoutListener? = null
    private var keyboardFocusListener: android.view.ViewTreeObserver.OnWindowFocusChangeListener? = null
    private var imeVisibleFromInsets = false
    private var imeVisibleFromVisibleFrame = false
    private var navigationBarHeight = 0
    private var pendingBlankTapFocusClear = false

    // Home account and environment convergence.
    internal var environmentController: WorkEnvironmentController? = null
    private var pcSpaceGuide: PcSpaceMismatchDialog? = null
    internal var pcRegionMismatchDialog: AlertDialog? = null
    internal var shownPcSpaceMismatch: AccioWorkRuntime.ActiveNotice? = null
    private var sidebarOpener: Runnable? = null
    private val spaceDiagnostics = SpaceDiagnosticsReporter()
    // Account-scoped state and deferred UI side effects.
    private var homePreparedAccountId: String? = null
    private var homeExposureTracked = false
    /**
     * Registered as a property initializer, because AndroidX requires registerForActivityResult to
     * be called before the fragment reaches the created state.
     */
    private val homeSpaceSelectionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onHomeSpaceSelectionResult(this, result)
        }
    private var homeSpacePresentationAccountId: String? = null
    private var homeSpaceSelectionPending = false
    private var mobileBindGateState = MobileBindHomeGateState()
    private var mobileBindPresentRounds = 0
    private var mobileBindPresentTicks = 0
    private var mobileBindRepository: AccioWorkMobileBindRepository? = null
    internal var mobileBindSheet: WorkMobileBindDialog? = null
    private var mobileBindCheckJob: Job? = null
    private var pendingMobileBindAccountId: String? = null
    internal var mobileBindVerifyToken: String? = null
    private var mobileBindActionJob: Job? = null
    private var hasPendingMobileBindRecheck = false
    // Home page lifecycle and entry orchestration.
    private var promotionTopRight: PromotionTopRight? = null
    private var displayedPromotionNotice: PromotionNotice? = null
    private var pendingPromotionNotice: PromotionNotice? = null
    internal var homePromotionContext: String? = null
    private var pendingExhibitionSrcJob: Job? = null
    private var pendingOnboardingReference: OnboardingReference? = null
    private var pendingSubmit: PendingSubmit? = null
    private var pendingResumeRetryCount = 0
    private var pendingOptionSubmit: OptionSubmit? = null
    private var pendingOptionSubmitPollJob: Job? = null
    internal var selectedConversationOption: AccioWorkConversationOption? = null
    private var conversationOptionShadow: View? = null
    private var conversationOptionEntry: View? = null
    private val exhibitionCoordinator by lazy { exhibitionCoordinatorFor(this) }
    private var onboardingExposureKey: String? = null
    private var onboardingStateExposureKey: String? = null
    private var onboardingOwnedPlugin: OnboardingOwnedPlugin? = null
    private val categoryQueryLayoutListener =
        View.OnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            onCategoryQueryLayoutChanged(this, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
        }
    private var suppressOnboardingAskStartTextInvalidation = false
    private var displayedRecommendedQueries: List<OnboardingSample> = CollectionUtils2.emptyList()
    private var displayedCategoryQueries: List<OnboardingSample> = CollectionUtils2.emptyList()
    private var selectedOnboardingCategoryIndex: Int? = null
    private var preserveOnboardingAskStartForChatHandoff = false
    private var onboardingAccountReadyJob: Job? = null
    private val environmentGuideLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        onEnvironmentGuideLayout(this)
    }
    private val environmentGuideFocusListener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
        onEnvironmentGuideFocusChanged(this, hasFocus)
    }
    private val dynamicCopyRepository = DynamicCopyRepository()
    private var recommendedExposureKey: String? = null
    private var carouselDesktopGuide: CarouselDesktopGuide? = null
    private var usesRedesignedAgentLayout = false
    private var carouselHeadingTransition: HomeAgentContentTransition? = null
    internal var carouselPreviewGeneration = 0
    private var carouselBodyTransition: HomeAgentContentTransition? = null
    private var carouselBarTransition: HomeAgentContentTransition? = null
    private var lastChatLaunchId: String? = null
    private var attributionSelectionOwned = false
    private val attributionDecisionStore: WorkAttributionStore by lazy { attributionDecisionStoreFor(this) }
    private var agentLayoutInitialized = false
    private lateinit var dailyCreditsBanner: ShadowContainer
    private lateinit var dailyCreditsIcon: LoadableImageView
    private lateinit var dailyCreditsTitle: TextView
    private lateinit var dailyCreditsSubtitle: TextView
    private lateinit var dailyCreditsAction: TextView
    private var dailyCreditsAutoDismissJob: Job? = null
    private var dailyCreditsBannerAnimator: ValueAnimator? = null
    private var displayedDailyCreditsPanel: DailyCreditsPanel? = null
    private var pendingDailyCreditsPanel: DailyCreditsPanel? = null
    private var dailyCreditsRequestAccountId: String? = null
    private var dailyCreditsVisibilityAccountId: String? = null
    /**
     * Generation counter for daily credits requests. A newer request makes the result of an older
     * one recognisable as stale.
     */
    private var dailyCreditsRequestGeneration = 0L
    private var dailyCreditsReadinessRetryCount = 0
    private var isDailyCreditsBannerAppearancePending = false
    private var isDailyCreditsBannerDismissing = false
    private var dailyCreditsWindowFocusRoot: View? = null
    private var foregroundWatcherHost: Application? = null
    private val dailyCreditsWindowFocusListener =
        android.view.ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
            onDailyCreditsWindowFocusChanged(this, hasFocus)
        }
    // Retries the daily credits request until the window has focus and an account id is available.
    private val dailyCreditsReadinessRetry = object : Runnable {
        override fun run() {
            // Stops retrying once the daily credits surface is no longer active.
            if (!this@AccioWorkFragment.isDailyCreditsHomeSurfaceActive()) return
            // Without window focus the request is put off and retried, not sent.
            if (activity?.hasWindowFocus() != true) {
                retryDailyCreditsWhenReady()
                return
            }
            // A blank account id also means the request is retried later.
            if (StringUtils4.isBlank(mobileBindAccountId())) {
                retryDailyCreditsWhenReady()
                return
            }
            // The retry budget is reset only once both focus and an account id are present. Failed
            // rounds keep counting toward the limit.
            dailyCreditsReadinessRetryCount = 0
            // Login-state handling runs before the banner request, in this order.
            handleMobileBindLoginStateChangedIfReady()
            requestDailyCreditsBannerIfNeeded()
        }
    }
    private lateinit var topEnvironment: View
    private lateinit var topEnvironmentIcon: ImageView
    private lateinit var topEnvironmentOnlineDot: View
    private lateinit var topEnvironmentLoading: HomeEnvironmentLoadingView
    private lateinit var topEnvironmentText: TextView
    private lateinit var topEnvironmentDown: ImageView
    private lateinit var signInButton: Button
    private val mobileBindPresentPoll = Runnable {
        pollMobileBindPresent(this)
    }

    private val subscriptionResultCallback = object :
        MemberInterface.SubscriptionResultCallback() {
        override fun onSubscriptionSuccess() {
            // A forced refresh makes the header show the new membership right after a purchase.
            // Cancel and failure leave the header as it is.
            refreshHeaderButton(forceRefresh = true, source = "home.subscriptionSuccess")
            reloadPromotionAfterRedeemSuccess()
        }

        override fun onSubscriptionCancel() = Unit

        override fun onSubscriptionFailed(errorMsg: String?) = Unit
    }

    private val authLifecycleListener = object : AuthLifecycleListener() {
        override fun onAccountLogin(aliId: String?, loginId: String?, isSuccess: Boolean) {
            // Only a successful login dispatches account readiness and schedules the onboarding
            // reload.
            if (isSuccess) {
                dispatchAccountReady(aliId)
                scheduleOnboardingReloadWhenAccountReady()
            }
        }

        override fun onPostAccountLoadFinished(hasAccountLogin: Boolean) {
            if (hasAccountLogin) {
                // The login flag carries no id here, so the current id is read from
                // MemberInterface.
                dispatchAccountReady(MemberInterface.getInstance().getAliId())
            }
        }

        override fun onAccountLogout(aliId: String?, loginId: String?) = Unit

        override fun onRefreshAccessToken(
            aliId: String?,
            loginId: String?,
            accessToken: String?,
            isSuccess: Boolean,
        ) {
            // A failed refresh, or one with a null or blank id or token, is ignored entirely.
            if (!isSuccess || aliId == null || StringUtils4.isBlank(aliId) ||
                accessToken == null || StringUtils4.isBlank(accessToken)
            ) {
                return
            }
            // The token is captured before posting, so the posted check can tell whether that
            // runtime token is still live when the block runs.
            val lifecycleToken = AccioWorkRuntime.getAuthToken()
            view?.post {
                val memberInterface = MemberInterface.getInstance()
                // Re-checks everything on the main thread. The fragment must still be attached,
                // the account and access token must be unchanged since the refresh, the session
                // must be ready, and the captured runtime token must still be held. A later login
                // or logout between refresh and post therefore drops this handling.
                if (isAdded &&
                    view != null &&
                    memberInterface.getAliId() == aliId &&
                    memberInterface.getAccessToken() == accessToken &&
                    AccountSession.isReady() &&
                    AccioWorkRuntime.containsToken(lifecycleToken)
                ) {
                    handleLoginSessionReady(lifecycleToken)
                }
            }
        }
    }

    // Tracks started activities to detect when the app returns to the foreground.
    private val foregroundWatcher = object : Application.ActivityLifecycleCallbacks {
        private val startedActivities = mutableSetOf<Activity>()
        // Starts as visible, so the first start after registration never counts as a return to the
        // foreground.
        private var isProcessVisible = true

        // Records an activity that had already started before this watcher was registered, without
        // firing the foreground callback. Its later stop then empties the set correctly.
        fun seed(activity: Activity) {
            startedActivities.add(activity)
        }

        fun clear() {
            startedActivities.clear()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

        // Duplicate starts are ignored, because add returns false for an activity already in the
        // set. The foreground callback fires only on the first start after the process was marked
        // invisible.
        override fun onActivityStarted(activity: Activity) {
            if (!startedActivities.add(activity)) return
            if (!isProcessVisible) {
                isProcessVisible = true
                onAppReturnedToForeground()
            }
        }

        override fun onActivityResumed(activity: Activity) = Unit

        override fun onActivityPaused(activity: Activity) = Unit

        // Ignores activities it never counted. The app is treated as backgrounded only when the
        // last counted activity stops and that stop is not part of a configuration change, so a
        // rotation never causes a foreground callback.
        override fun onActivityStopped(activity: Activity) {
            if (!startedActivities.remove(activity)) return
            if (startedActivities.isEmpty() && isProcessVisible && !activity.isChangingConfigurations) {
                isProcessVisible = false
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

        override fun onActivityDestroyed(activity: Activity) = Unit
    }

}
