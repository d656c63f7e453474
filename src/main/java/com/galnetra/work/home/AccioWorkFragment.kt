/*
 * Runs the work home screen: an agent carousel that previews each agent's content while swiping,
 * onboarding pills and recommended queries, a compose bar with attachments, skills, plugins,
 * models and voice, header environment and subscription entries, and a daily-credits or promotion
 * banner. onViewCreated binds the views and starts one coroutine collector per view-model or
 * runtime flow, and the collectors call back into renderAgent, renderOnboardingForCurrentAgent and
 * renderLinkType, which read shared fields such as selectedAgent, previewHomeAgent and
 * onboardingConfig. Submission goes through submit, which checks session, connector authorization
 * and device state before the view model navigates to chat. Generation counters let late callbacks
 * detect that they are stale, and onAccountLogout and onDestroyView reset gate state.
 */
package com.galnetra.work.home

import android.alibaba.member.authlife.AuthLifecycleListener
import android.alibaba.member.base.MemberInterface
import android.alibaba.support.base.fragment.ParentBaseFragment
import android.animation.ValueAnimator
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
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
import com.galnetra.work.runtime.ActiveNotice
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
import unnamed.AccioWorkFreeDailyCreditsPanel as DailyCreditsPanel
import unnamed.DynamicCopyRepository
import unnamed.HomeAgentEntry
import unnamed.MembershipInfo
import unnamed.MobileBindHomeGateState
import unnamed.OnboardingCategory
import unnamed.OnboardingEntryTracker
import unnamed.AccioWorkOnboardingOption as OnboardingOption
import unnamed.OnboardingSample
import unnamed.PromotionNotice
import unnamed.PromotionTopRight
import unnamed.SpaceDiagnosticsReporter
import unnamed.WorkStringUtils
import unnamed.ViewTimer
import unnamed.AccioWorkOnboardingConfig
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat
import com.galnetra.android.app.R
import com.galnetra.work.aichat.route.AIChatRoute
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import kotlin.jvm.internal.Ref
import unnamed.AgentTypeRules
import unnamed.AppSpaceManager
import unnamed.AppSpaceState
import unnamed.AttributionLogger
import unnamed.CatalogItem
import unnamed.Sample
import unnamed.SessionHolder
import unnamed.SidebarManager
import android.os.SystemClock
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import com.galnetra.work.link.LinkReadinessPhase
import com.galnetra.work.session.PendingReferenceStore
import unnamed.HomeLogger
import unnamed.SkillPluginLookup
import unnamed.UtTrackManager
import android.graphics.Bitmap
import androidx.lifecycle.lifecycleScope
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.galnetra.android.image.RoundImageView
import com.galnetra.work.home.util.AccioWorkAvatarLoader
import com.galnetra.work.home.widget.WorkAgentCard
import unnamed.AccioDPLToast
import unnamed.AccioWorkAgentAvatarPresentation
import unnamed.AutoFreeEvaluator
import unnamed.PositionYTransition
import com.galnetra.work.widget.ComposeExtraAction
import unnamed.ComposeModel
import unnamed.FontManager
import unnamed.Skill
import unnamed.WorkEventAssets
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.lifecycle.Lifecycle
import unnamed.ActivityStateUtils
import unnamed.CustomTypefaceSpan
import unnamed.AccioWorkDynamicCopyTextSegment as DynamicCopyTextSegment
import unnamed.LinkReadinessState
import android.graphics.Color
import android.graphics.Rect
import android.text.TextUtils
import com.galnetra.work.sdk.agentinstall.AccioWorkConversationOptionsCatalog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.TitleResolver
import android.app.ActivityOptions
import androidx.core.view.OneShotPreDrawListener
import com.galnetra.work.aichat.AIChatActivity
import com.galnetra.work.aichat.ChatPageDiagnostics
import com.galnetra.work.session.PendingTaskRegistry
import unnamed.AttachmentStash
import unnamed.TaskFailureTracker
import unnamed.appendEntrySource
import com.galnetra.work.connectors.ConnectorBindingPolicy
import unnamed.AppUtils
import unnamed.ChatConfig
import unnamed.MobileBindFeature
import unnamed.RequestEnvironment
import unnamed.ThemeUtils
import unnamed.VerticalGradientDrawable
import unnamed.WorkLifecycleToken
import androidx.annotation.StringRes
import com.galnetra.work.mobilebind.MobileBindPresentationMessage
import com.galnetra.work.session.AccioWorkServices
import com.taobao.orange.OrangeConfig
import android.nirvana.core.bus.route.RouteConfig
import unnamed.Analytics
import unnamed.MobileBindRegionChecker
import unnamed.UpgradeNavigator
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.filterNotNull
import unnamed.ExhibitionSrcNotifier
import unnamed.LanguageRefreshNotifier
import android.content.Context
import androidx.lifecycle.LifecycleEventObserver
import unnamed.HomeTaskFatigue
import unnamed.HomeTaskFatigueGate
import com.galnetra.work.home.promotions.HomeTaskChatLaunch
import kotlin.math.ceil
import kotlinx.coroutines.flow.collect
import com.alibaba.intl.android.toastcompat.dpltoast.DPLToast
import unnamed.MobileBindSupport
import unnamed.OnboardingTracker
import unnamed.PermissionSheet
import unnamed.UtCustomEventTracker
import com.galnetra.work.session.PendingChatSessions
import unnamed.ChatFunnelTracker
import unnamed.OnboardingQuerySample
import android.widget.HorizontalScrollView
import com.galnetra.work.home.promotions.createEntryView
import com.alibaba.android.sourcingbase.SourcingBase
import unnamed.AgentSelector
import unnamed.AgentSession
import unnamed.CategoryTextRotator
import unnamed.ConversationOptionsCache
import unnamed.FatiguePolicy
import unnamed.LinkTracker
import androidx.core.view.isVisible
import androidx.core.view.plusAssign
import com.galnetra.work.space.AccioWorkSpaceActivity
import com.galnetra.work.space.SpaceTelemetry
import java.util.UUID
import unnamed.ActiveShareRouteLatch
import unnamed.AppSpaceSubscriptionContext
import unnamed.SampleSelector
import unnamed.WorkspaceRuntimeTracker
import java.util.HashMap
import java.util.Locale
import unnamed.AgentTypeSupport
import unnamed.ExtraBarState as ComposeExtraBarState
import unnamed.ExtraItem as ComposeExtraItem
import unnamed.ExposureTracker
import unnamed.SceneResult
import unnamed.UserSession
import android.nirvana.core.async.TaskFactory
import unnamed.AgentConfig
import unnamed.SessionTracker
import unnamed.MobileBindPolicy
import java.util.Objects
import kotlinx.coroutines.delay
import unnamed.AgentConfigChecker
import unnamed.ComposePluginItem
import unnamed.DplLogger
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.galnetra.work.aichat.dialog.AgentSwitcherBottomSheetFragment
import com.galnetra.work.aichat.dialog.ConversationOptionSheetFragment
import androidx.core.view.isGone
import android.alibaba.track.base.BusinessTrackInterface
import android.alibaba.track.base.model.TrackMap
import unnamed.AccioWorkHomeSubscriptionSnapshot as HomeSubscriptionSnapshot
import androidx.core.view.doOnPreDraw
import com.galnetra.work.connectors.DraftStore
import android.view.MotionEvent
import androidx.lifecycle.ViewModelProvider
import com.galnetra.work.home.dialog.WorkConnectionGuideBottomSheet
import android.view.LayoutInflater
import com.galnetra.work.home.widget.WorkHomeSwipeLayout
import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter
import android.view.WindowManager
import com.galnetra.work.agentinstall.AccioWorkAgentInstallEntry
import com.galnetra.work.sidebar.SidebarVideoTutorials
import android.alibaba.support.analytics.PageTrackInfo
import android.alibaba.support.analytics.UTPageTrackInfo

/**
 * Keeps all home state in fields of one fragment. Account, flow and lifecycle callbacks can arrive
 * before onViewCreated has bound the views or after onDestroyView, so most render and reset
 * methods first check that the view exists and that the lateinit views they touch are initialized.
 */
class AccioWorkFragment : ParentBaseFragment(), AccioWorkHomeController {
    /**
     * Companion members belong to the class rather than to an instance, so the session dismissal
     * flag declared here outlives view recreation and is shared even with a newly created fragment
     * instance in the same process.
     */
    companion object {
        private const val TAG = "AccioWork-Fragment"
        private const val HOME_PAGE_ID = "accio_work_home"
        private const val PLUGIN_ROUTE_TAG = "AccioWork-PluginRoute"
        private const val ONBOARDING_TAG = "AccioWork-Onboarding"
        private const val EVENTPACK_TICKETS_FQCN = "com.galnetra.android.home.eventpack.EventpackTicketsBottomSheet"
        private const val EVENTPACK_TICKETS_TAG = "eventpack_tickets"
        /**
         * Share of the window height that the keyboard must cover to count as shown.
         * initKeyboardVisibilityTracking applies the same 0.15 ratio, so with a 2400 px decor view
         * any keyboard taller than 360 px is treated as visible.
         */
        private const val KEYBOARD_VISIBLE_HEIGHT_RATIO = 0.15f
        /**
         * Mobile-bind presentation polling: pollMobileBindPresent waits 250 ms per tick, and
         * schedulePendingMobileBindPresent allows 3 rounds of 40 ticks each, so a sheet that is
         * waiting for the home to become presentable is retried for about 3 × 40 × 250 ms = 30 s
         * before polling stops.
         */
        private const val MOBILE_BIND_PRESENT_INTERVAL_MS = 250L
        private const val MOBILE_BIND_PRESENT_MAX_ROUNDS = 3
        private const val MOBILE_BIND_PRESENT_TICKS_PER_ROUND = 40
        /**
         * Deferred option submits are polled every 250 ms for 40 polls, about 10 s, by
         * startPendingOptionSubmitPolling. The 5-minute time to live equals the 300,000 ms age
         * after which resumePendingOptionSubmitIfReady discards a pending option submit as
         * expired.
         */
        private const val PENDING_OPTION_SUBMIT_POLL_INTERVAL_MS = 250L
        private const val PENDING_OPTION_SUBMIT_POLL_COUNT = 40
        private const val PENDING_OPTION_SUBMIT_TTL_MS = 5 * 60 * 1000L
        /**
         * dailyCreditsReadinessRetry reposts itself every 250 ms, at most 60 times (about 15 s),
         * while window focus or an account id is missing. A banner that is shown is dismissed
         * automatically after 5 s.
         */
        private const val DAILY_CREDITS_READINESS_RETRY_INTERVAL_MS = 250L
        private const val DAILY_CREDITS_READINESS_MAX_RETRY_COUNT = 60
        private const val DAILY_CREDITS_BANNER_DISPLAY_DURATION_MS = 5_000L
        /**
         * Tracking event names and disappear reasons for the banner. The tracking and dismissal
         * calls further down pass matching literal strings such as "close_button", "auto_dismiss"
         * and "page_leave".
         */
        private const val DAILY_CREDITS_EXPOSURE_EVENT = ":::accio_page.daily_credits_exp"
        private const val DAILY_CREDITS_DISAPPEAR_EVENT = ":::accio_page.daily_credits_disappear"
        private const val DAILY_CREDITS_DISAPPEAR_REASON_AUTO_DISMISS = "auto_dismiss"
        private const val DAILY_CREDITS_DISAPPEAR_REASON_CLOSE_BUTTON = "close_button"
        private const val DAILY_CREDITS_DISAPPEAR_REASON_LOGOUT = "logout"
        private const val DAILY_CREDITS_DISAPPEAR_REASON_PAGE_LEAVE = "page_leave"
        private const val DAILY_CREDITS_DISAPPEAR_REASON_CONTENT_UNAVAILABLE = "content_unavailable"
        /**
         * Process-wide flag. Once any dismissal goes through dismissDailyCreditsBanner,
         * requestDailyCreditsBannerIfNeeded stops at its first check for every home instance,
         * until onAccountLogout or reloadPromotionAfterRedeemSuccess sets it back to false.
         */
        private var isDailyCreditsBannerDismissedInSession = false
        /**
         * prepare and preload do no work here; they only give callers static entry points that can
         * be called before a fragment exists.
         */
        @JvmStatic
        fun prepare() = Unit
        @JvmStatic
        fun newInstance(): AccioWorkFragment = AccioWorkFragment()
    
        /**
         * The property form builds a new fragment on every read rather than caching one, exactly
         * like the newInstance function above it.
         */
        @JvmStatic
        val newInstance: AccioWorkFragment
            get() = AccioWorkFragment()
    
        @JvmStatic
        fun preload() {}
        /**
         * Tag under which showEventpackTicketSheet adds the ticket sheet to the child fragment
         * manager. Finding a fragment under this tag means a sheet is already shown, so a second
         * tap opens nothing.
         */
        private const val EVENTPACK_TICKET_SHEET_TAG = "eventpack_tickets"
    
    }
    // Home interaction and render state.
    private lateinit var heroStack: ViewGroup
    /**
     * Scroll container for the hero content. updateOnboardingVisibility hides it while the
     * keyboard or a category query list is shown and scrolls it back to the top when it hides, so
     * the content reappears from its start.
     */
    private lateinit var assistantHero: OverflowNestedScrollView
    /**
     * Created on first access through viewModelFor and reused for the rest of the fragment's life;
     * it survives view recreation because it belongs to the fragment, not to the view.
     */
    internal val viewModel by lazy { viewModelFor(this) }
    // Collectors of the view model and runtime flows, one per observed flow.
    private val onboardingConfigCollector = OnboardingConfigCollector(this)
    private val homePromotionCollector = HomePromotionCollector(this)
    private val homeTaskScopeCollector = HomeTaskScopeCollector(this)
    private val pcRegionMismatchCollector = PcRegionMismatchCollector(this)
    private val pcSpaceMismatchCollector = PcSpaceMismatchCollector(this)
    /**
     * Unlike the other collectors, which are passed to a flow's collect, this one is called as a
     * suspend function inside observeMobileBindRequirement.
     */
    private val mobileBindCheck = MobileBindRequirementHandler(this)
    private val pluginsCollector = PluginsCollector(this)
    private val selectedModelCollector = SelectedModelCollector(this)
    private val skillsCollector = SkillsCollector(this)
    /**
     * Carousel of agent cards. Its isScrolling and isCommittingSelection flags decide whether
     * renders are deferred, whether prepared preview samples are reused, and whether submit is
     * refused with "agent_switching".
     */
    internal lateinit var agentCarousel: WorkAgentCarouselView
    private lateinit var agentDesc: TextView
    private lateinit var recommendedQueryContainer: LinearLayout
    private lateinit var categoryQueryContainer: LinearLayout
    private lateinit var categoryQueryViewport: View
    /**
     * Bumped by cancelRecommendedQueryAnimations. animateRecommendedQueryRow captures the value
     * when it starts and stops once it differs, so a reveal scheduled by an earlier refresh never
     * runs on the rows of a newer one.
     */
    internal var recommendedQueryAnimationGeneration = 0
    /**
     * Sweep animators running for recommended query reveals; cancelRecommendedQueryAnimations
     * cancels every one of them and clears the list.
     */
    internal val recommendedQuerySweeps = mutableListOf<ValueAnimator>()
    /**
     * Set by the voice controller callback. While true, the onboarding pills and the category list
     * stay hidden, shouldHideContentAboveCategoryBar returns false, and carousel previews skip the
     * bar snapshot.
     */
    internal var isHomeVoiceInputVisible: Boolean = false
    /**
     * True when the selected category's query list should stay closed even though the category is
     * still selected, for example after one of its samples was applied or while text is present.
     */
    private var isCategoryQueryListDismissed: Boolean = false
    /**
     * Marks that the compose text came from a category sample, so onInputTextChanged keeps the
     * selected category instead of clearing it when the text is non-empty; it resets when the text
     * becomes empty or the category clears.
     */
    private var inputFromCategoryQuery: Boolean = false
    // Home-only voice capture and toolbar UI.
    internal lateinit var composeBar: ComposeBar
    // Home-only voice capture owned by the input surface.
    private var voiceController: ComposeVoiceController? = null
    // Onboarding and content cache.
    private lateinit var onboardingQueryContainer: LinearLayout
    /**
     * Onboarding configuration delivered by the onboarding collector. It stays EMPTY until the
     * first plan arrives, and AgentHomeSelector.resolveAgentConfig reads it per agent for queries,
     * options and help text.
     */
    internal var onboardingConfig: AccioWorkOnboardingConfig = AccioWorkOnboardingConfig.EMPTY
    private var onboardingCategories: List<OnboardingCategory> = emptyList()
    private var onboardingOptions: List<OnboardingOption> = emptyList()
    private var recommendationCategories: List<OnboardingCategory> = emptyList()
    /**
     * Key built from login state, link type, home scope and agent id.
     * renderOnboardingForCurrentAgent compares it on every render and resets plugins, the pending
     * reference, exposure keys and the category when it changes.
     */
    private var onboardingAgentIdentity: String? = null
    /**
     * Bumped whenever a pending onboarding reference must be abandoned or replaced.
     * finishPendingOnboarding and both resolve methods ignore a reference whose generation no
     * longer matches, so a late plugin or skill refresh callback cannot apply to text that has
     * since changed.
     */
    private var onboardingGeneration = 0L
    /**
     * Insertion-ordered cache of prepared carousel previews keyed by agent id.
     * prepareCarouselContent clears it once it holds 4 entries, and finishCarouselContentPreview
     * empties it at the end of each swipe.
     */
    private val carouselContents: MutableMap<String, CarouselContent> = linkedMapOf()
    // Host visibility, selected agent, and agent content rendering.
    internal var isHomeVisibleByHost: Boolean? = null
    internal var selectedAgent: AgentVO? = null
    /**
     * Agent shown while swiping or before the account's list contains it. homeAgentPresentation
     * drops it whenever previewHomeAgentScope no longer equals homePreviewScope, and choosing an
     * agent clears it.
     */
    internal var previewHomeAgent: AgentVO? = null
    private var previewHomeAgentScope: String? = null
    /**
     * True when the preview came from local fallbacks rather than the account's listed agents;
     * only then, and only for an anonymous session, can currentLocalHomePreview return it.
     */
    private var previewHomeAgentIsLocalDefault = false
    /**
     * Scope captured when a carousel preview begins. deferCarouselRenderIfNeeded compares it to
     * carouselScope and cancels the scroll once the account, link type, workspace or displayed
     * agent has changed.
     */
    private var carouselRenderScope: String? = null
    internal var finishingCarouselPreview = false
    /**
     * Set when a render was skipped because the carousel was scrolling;
     * finishCarouselContentPreview clears it.
     */
    internal var deferredCarouselRender = false
    internal var homeAgentEntry: HomeAgentEntry? = null
    internal var homeTaskBlockedReason: String? = null
    internal var homeTaskSheet: HomeTaskCardsSheet? = null
    internal var homeAgentEntryView: View? = null
    /**
     * Tracks the promotion entry pill. Its exposure is reported as not allowed on pause, its state
     * is reset in onDestroyView, and a click binds the entry details before reporting the click.
     */
    internal val homeEntryAnalytics = OnboardingEntryTracker()
    private lateinit var attachController: ComposeAttachController
    internal lateinit var skillPanelController: ComposeSkillPanelController
    internal lateinit var pluginPanelController: ComposePluginPanelController
    private lateinit var modelPanelController: ComposeModelPanelController
    private lateinit var attachmentUploader: ComposeAttachmentUploader
    /**
     * Attachments in the composer in selection order. Upload callbacks replace items in place by
     * id, and only items marked uploaded are sent with a submit.
     */
    internal val pendingAttachments = mutableListOf<ComposeAttachmentItem>()
    /**
     * Plugin ids shown while no agent id is selected; once an agent id exists, the view model's
     * per-agent plugin draft is read instead.
     */
    private var previewQueryPluginIds: Set<String> = emptySet()
    /**
     * Bumped on each plugin toggle or chip removal. A submit that waits on connector authorization
     * resumes only if this value is unchanged when authorization finishes.
     */
    private var pluginSelectionRevision = 0L
    internal var latestSkillQuery: String = ""
    /**
     * Created in onViewCreated and cleared in onDestroyView, which is why every use goes through a
     * safe call.
     */
    internal var connectorBindingController: ConnectorBindingController? = null
    // Entry points and home navigation.
    private lateinit var headerButtonContainer: View
    private lateinit var creditButtonContainer: View
    private lateinit var freeUserButtonContainer: View
    private lateinit var creditText: TextView
    private lateinit var freeUserUpgradeText: TextView
    private lateinit var freeUserUpgradeIcon: ImageView
    private var menuDotView: View? = null
    /**
     * Last state drawn by renderHeaderButton. It lets the upgrade exposure fire only when the
     * state changes, and applyPromotionTopRight resets it to force a redraw.
     */
    internal var lastHeaderButtonState: HomeGuideState? = null
    internal var currentSubscriptionPayload: MembershipInfo? = null
    /**
     * Incremented by every header refresh. A membership callback applies its result only if the id
     * it captured is still the latest, so an older slow response cannot overwrite a newer one.
     */
    internal var subscriptionRequestId = 0L
    internal var environmentGuide: WorkEnvironmentGuideView? = null
    /**
     * Replaced in onViewCreated with the persisted visible time and shown flag, so the guide's
     * exposure is summed across visits and a completed guide does not return.
     */
    internal var environmentGuideExposure = ViewTimer()
    internal var environmentGuideExposureTracked = false
    /**
     * Posted on the guide view. onEnvironmentGuideTimeout either completes the guide or reposts
     * this runnable for the time still remaining.
     */
    internal val environmentGuideAutoDismiss = Runnable {
        onEnvironmentGuideTimeout()
    }
    /**
     * Agent key used by the last recommendation render; a different key makes the next render
     * refresh the recommended queries.
     */
    private var lastRecommendationAgentKey: String? = null
    /**
     * Soft input mode found on the first resume. onResume switches the window to adjust-resize,
     * and onDestroyView restores this saved mode.
     */
    private var previousSoftInputMode: Int? = null
    private var keyboardDecorView: View? = null
    private var keyboardLayoutListener: android.view.ViewTreeObserver.OnGlobalLayoutListener? = null
    private var keyboardFocusListener: android.view.ViewTreeObserver.OnWindowFocusChangeListener? = null
    /**
     * Two independent keyboard signals, one from the insets listener and one from the
     * visible-frame listener. isHomeKeyboardVisible accepts either, and losing window focus clears
     * both.
     */
    private var imeVisibleFromInsets = false
    private var imeVisibleFromVisibleFrame = false
    /**
     * Bottom navigation bar inset, recorded by onApplyInsets.
     */
    private var navigationBarHeight = 0
    /**
     * Set by a blank-area tap that hid the keyboard. When the keyboard is next seen hidden,
     * updateAssistantHeroVisibility moves focus to the focus sink and clears the flag; a sample or
     * category tap clears it early.
     */
    private var pendingBlankTapFocusClear = false
    // Home account and environment convergence.
    internal var environmentController: WorkEnvironmentController? = null
    /**
     * PC space mismatch dialog. Its dismiss listener clears the field, and while one is showing
     * showPcSpaceMismatchIfNeeded shows no other.
     */
    private var pcSpaceGuide: PcSpaceMismatchDialog? = null
    internal var pcRegionMismatchDialog: AlertDialog? = null
    /**
     * Last mismatch notice that was handled, so the same notice is not shown twice; logout resets
     * it.
     */
    internal var shownPcSpaceMismatch: ActiveNotice? = null
    /**
     * Sidebar opener bound by the host. When it is null, the menu button falls back to the
     * activity if that activity implements AccioWorkSidebarOpener.
     */
    private var sidebarOpener: Runnable? = null
    private val spaceDiagnostics = SpaceDiagnosticsReporter()
    // Account-scoped state and deferred UI side effects.
    private var homePreparedAccountId: String? = null
    /**
     * The home exposure fires once per resume; onPause clears the flag so the next resume reports
     * again.
     */
    private var homeExposureTracked = false
    /**
     * Registered as a field initializer, so registration happens during construction as the
     * activity result API requires. The callback only clears the pending flag and tells the view
     * model the home reappeared.
     */
    private val homeSpaceSelectionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onHomeSpaceSelectionResult(this, result)
        }
    /**
     * Account whose space selection was already handled. Together with homeSpaceSelectionPending
     * it keeps the space page from opening twice for one login.
     */
    private var homeSpacePresentationAccountId: String? = null
    private var homeSpaceSelectionPending = false
    /**
     * Immutable gate state. Every change replaces it with a new value, which is why
     * checkMobileBindThenContinue can compare by identity to detect an update that changed
     * nothing.
     */
    private var mobileBindGateState = MobileBindHomeGateState()
    /**
     * Rounds and ticks of the presentation poll; both reset when a sheet is shown, when the gate
     * continues and when the gate resets.
     */
    private var mobileBindPresentRounds = 0
    private var mobileBindPresentTicks = 0
    private var mobileBindRepository: AccioWorkMobileBindRepository? = null
    internal var mobileBindSheet: WorkMobileBindDialog? = null
    /**
     * At most one status check runs. A request that arrives while one is running sets
     * hasPendingMobileBindRecheck, and the running check's finally block runs it once more.
     */
    private var mobileBindCheckJob: Job? = null
    private var pendingMobileBindAccountId: String? = null
    /**
     * Token from the send-code step. Verifying a code requires it to be non-blank, and a new
     * presentation or continuing the home clears it.
     */
    internal var mobileBindVerifyToken: String? = null
    /**
     * Guards send and verify so only one mobile-bind network action runs at a time; a tap during a
     * running action is ignored.
     */
    private var mobileBindActionJob: Job? = null
    private var hasPendingMobileBindRecheck = false
    // Home page lifecycle and entry orchestration.
    private var promotionTopRight: PromotionTopRight? = null
    /**
     * Banner content. A promotion notice takes precedence over a credits panel, and
     * requestDailyCreditsBannerIfNeeded shows a displayed or pending one before it starts a new
     * request.
     */
    private var displayedPromotionNotice: PromotionNotice? = null
    private var pendingPromotionNotice: PromotionNotice? = null
    internal var homePromotionContext: String? = null
    /**
     * Retry job from startPendingExhibitionSrcRetry; starting a new one cancels the previous job.
     */
    private var pendingExhibitionSrcJob: Job? = null
    /**
     * The sample being applied, while its plugin and skill are still being resolved;
     * finishPendingOnboarding clears it.
     */
    private var pendingOnboardingReference: PendingOnboardingReference? = null
    /**
     * Submit captured while no session existed. resumePendingSubmitIfReady replays it after login
     * if the composer text still matches.
     */
    private var pendingSubmit: PendingSubmit? = null
    /**
     * Counts posted resume retries; maybeRetryPendingResume stops at 40, and resume resets the
     * count.
     */
    private var pendingResumeRetryCount = 0
    /**
     * A submit deferred until conversation options are authorized. It is polled, retried on resume
     * and on authorization, and discarded when stale.
     */
    private var pendingOptionSubmit: PendingOptionSubmit? = null
    private var pendingOptionSubmitPollJob: Job? = null
    /**
     * Option chosen for the current agent, set by ExhibitionHost.renderConversationOption and
     * cleared by resetExhibitionState.
     */
    internal var selectedConversationOption: AccioWorkConversationOption? = null
    private var conversationOptionShadow: View? = null
    private var conversationOptionEntry: View? = null
    /**
     * Created on first use via exhibitionCoordinatorFor and kept for the fragment's life.
     */
    internal val exhibitionCoordinator by lazy { exhibitionCoordinatorFor(this) }
    /**
     * Keys of the last reported exposures. An exposure fires only when its key changes, and
     * onPause clears the keys so each visit reports again.
     */
    private var onboardingExposureKey: String? = null
    private var onboardingStateExposureKey: String? = null
    /**
     * A plugin that applying a sample switched on. releaseOnboardingOwnedPlugin switches it back
     * off unless the agent requires it or the agent or link type has changed.
     */
    private var onboardingOwnedPlugin: OnboardingOwnedPlugin? = null
    /**
     * One listener shared by the category viewport, the top bar and the compose bar; a bounds
     * change on any of them re-clips the category list.
     */
    private val categoryQueryLayoutListener =
        View.OnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            onCategoryQueryLayoutChanged(this, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
        }
    /**
     * True only during the composer clear inside dispatchChat for an onboarding launch, so the
     * resulting text change does not clear the pending reference that the chat page still needs.
     */
    private var suppressOnboardingAskStartTextInvalidation = false
    /**
     * Samples currently drawn in the recommended and category lists; exposure keys, position lists
     * and the refresh animation timing read them.
     */
    private var displayedRecommendedQueries: List<OnboardingSample> = emptyList()
    private var displayedCategoryQueries: List<OnboardingSample> = emptyList()
    /**
     * Index into onboardingCategories of the selected category, or null when none is selected.
     */
    private var selectedOnboardingCategoryIndex: Int? = null
    /**
     * Set by dispatchChat for onboarding launches so the next onPause keeps the pending reference
     * instead of clearing it; that pause consumes the flag.
     */
    private var preserveOnboardingAskStartForChatHandoff = false
    /**
     * Job polling for the account id after login; a new schedule, logout or view destruction
     * cancels it.
     */
    private var onboardingAccountReadyJob: Job? = null
    /**
     * Global layout and window focus listeners keep the environment guide placed, or pause it
     * while it may not show; onDestroyView removes them.
     */
    private val environmentGuideLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        onEnvironmentGuideLayout(this)
    }
    private val environmentGuideFocusListener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
        onEnvironmentGuideFocusChanged(this, hasFocus)
    }
    /**
     * Loads the dynamic copies that feed the daily-credits banner, the promotion notice and the
     * header promotion.
     */
    private val dynamicCopyRepository = DynamicCopyRepository()
    private var recommendedExposureKey: String? = null
    private var carouselDesktopGuide: CarouselDesktopGuide? = null
    /**
     * True when the agent's config has onboarding items; the redesigned layout shows recommended
     * queries in place of the description.
     */
    private var usesRedesignedAgentLayout = false
    /**
     * Transitions for the heading, body and bar during a carousel swipe; they exist only between
     * beginCarouselContentPreview and finishCarouselContentPreview.
     */
    private var carouselHeadingTransition: HomeAgentContentTransition? = null
    /**
     * Bumped by finishCarouselContentPreview. A pre-draw callback from endCarouselContentPreview
     * applies only if the value is unchanged, so a new preview is not revealed too early.
     */
    internal var carouselPreviewGeneration = 0
    private var carouselBodyTransition: HomeAgentContentTransition? = null
    private var carouselBarTransition: HomeAgentContentTransition? = null
    /**
     * Launch id of the last chat opened; pause, resume and view destruction report home stages
     * under it for diagnostics until resume clears it.
     */
    private var lastChatLaunchId: String? = null
    /**
     * True only while applyPendingAttributedHomeSelectionIfReady applies a selection, so the
     * resulting agent switch is not recorded as user intervention and no nested attribution pass
     * starts.
     */
    private var attributionSelectionOwned = false
    internal val attributionDecisionStore: WorkAttributionStore by lazy { attributionDecisionStoreFor(this) }
    /**
     * Cleared in onViewCreated so the first applyAgentLayout on new views always applies.
     */
    private var agentLayoutInitialized = false
    private lateinit var dailyCreditsBanner: ShadowContainer
    private lateinit var dailyCreditsIcon: LoadableImageView
    private lateinit var dailyCreditsTitle: TextView
    private lateinit var dailyCreditsSubtitle: TextView
    private lateinit var dailyCreditsAction: TextView
    /**
     * Five-second auto-dismiss job; at most one exists at a time.
     */
    private var dailyCreditsAutoDismissJob: Job? = null
    /**
     * Current appear or disappear animator. End callbacks compare against it, so the end of a
     * replaced or cancelled animator is ignored.
     */
    private var dailyCreditsBannerAnimator: ValueAnimator? = null
    private var displayedDailyCreditsPanel: DailyCreditsPanel? = null
    private var pendingDailyCreditsPanel: DailyCreditsPanel? = null
    /**
     * Account whose copy request is in flight; it blocks another request until the response or
     * error clears it.
     */
    private var dailyCreditsRequestAccountId: String? = null
    /**
     * Account already requested during this visibility span. Page leave, logout, redeem success
     * and a mobile-bind requirement clear it so the next visit requests again.
     */
    private var dailyCreditsVisibilityAccountId: String? = null
    /**
     * Bumped to invalidate in-flight requests; canApplyDailyCreditsResult drops any response whose
     * generation is older.
     */
    private var dailyCreditsRequestGeneration = 0L
    private var dailyCreditsReadinessRetryCount = 0
    /**
     * True from the banner showing until the appear animation ends or is skipped; the auto-dismiss
     * timer waits while it is true.
     */
    private var isDailyCreditsBannerAppearancePending = false
    /**
     * True while the disappear animation runs; appearance updates stop, and a further animated
     * hide is ignored.
     */
    private var isDailyCreditsBannerDismissing = false
    /**
     * Root view that receives the readiness runnable and the focus listener. It is null after
     * onDestroyView, which makes scheduling a no-op.
     */
    private var dailyCreditsWindowFocusRoot: View? = null
    /**
     * Application the foreground watcher was registered on, kept so onDestroyView can unregister
     * it.
     */
    private var foregroundWatcherHost: Application? = null
    private val dailyCreditsWindowFocusListener =
        android.view.ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
            onDailyCreditsWindowFocusChanged(this, hasFocus)
        }
    // Retries the daily credits request until the window has focus and an account id is available.
    private val dailyCreditsReadinessRetry = object : Runnable {
        override fun run() {
            // Stops without retrying when the home is not active; the next focus gain, resume or
            // visibility change starts a fresh round.
            if (!this@AccioWorkFragment.isDailyCreditsHomeSurfaceActive()) return
            // Each unmet condition reposts through retryDailyCreditsWhenReady, which gives up
            // after 60 attempts.
            if (activity?.hasWindowFocus() != true) {
                retryDailyCreditsWhenReady()
                return
            }
            if (WorkStringUtils.isBlank(mobileBindAccountId())) {
                retryDailyCreditsWhenReady()
                return
            }
            // Both conditions hold, so the counter resets to give a later round its full budget.
            // The mobile-bind check runs before the banner request because, when prompts are
            // suppressed, the banner waits for the gate to pass.
            dailyCreditsReadinessRetryCount = 0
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
    /**
     * Registered in onCreate and removed in onDestroy, so it spans view recreation; only a
     * successful subscription acts.
     */
    private val subscriptionResultCallback = object :
        MemberInterface.SubscriptionResultCallback {
        override fun onSubscriptionSuccess() {
            // Forces fresh membership data for the header and drops cached banner and promotion
            // state so both are requested again.
            refreshHeaderButton(forceRefresh = true, source = "home.subscriptionSuccess")
            reloadPromotionAfterRedeemSuccess()
        }

        override fun onSubscriptionCancel() = Unit

        override fun onSubscriptionFailed(errorMsg: String?) = Unit
    }
    private val authLifecycleListener = object : AuthLifecycleListener {
        // Only a successful login starts account preparation and the onboarding reload poll; a
        // failed one does nothing.
        override fun onAccountLogin(aliId: String?, loginId: String?, isSuccess: Boolean) {
            if (isSuccess) {
                dispatchAccountReady(aliId)
                scheduleOnboardingReloadWhenAccountReady()
            }
        }

        // Covers an account already loaded when the account layer finishes loading; this callback
        // gives no id, so the current ali id is used.
        override fun onPostAccountLoadFinished(hasAccountLogin: Boolean) {
            if (hasAccountLogin) {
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
            // A failed refresh, or a blank account or token, is ignored.
            if (!isSuccess || aliId == null || WorkStringUtils.isBlank(aliId) ||
                accessToken == null || WorkStringUtils.isBlank(accessToken)
            ) {
                return
            }
            // Captured now so the posted block can tell whether the runtime still holds the same
            // lifecycle token when it runs.
            val lifecycleToken = AccioWorkRuntime.authToken
            // Runs on a later frame. Every condition is checked again because the account, token
            // or session may have changed in between, and only an unchanged, valid session
            // continues to handleLoginSessionReady.
            view?.post {
                val memberInterface = MemberInterface.getInstance()
                if (isAdded &&
                    view != null &&
                    memberInterface.getAliId() == aliId &&
                    memberInterface.getAccessToken() == accessToken &&
                    AccountSession.isSessionValid() &&
                    AccioWorkRuntime.containsToken(lifecycleToken)
                ) {
                    handleLoginSessionReady(lifecycleToken)
                }
            }
        }
    }
    // Tracks started activities to detect when the app returns to the foreground.
    private val foregroundWatcher = object : Application.ActivityLifecycleCallbacks {
        // Activities currently started. add and remove return false for an activity already
        // present or absent, so a repeated start or stop of the same activity changes nothing.
        private val startedActivities = mutableSetOf<Activity>()
        // Starts as visible because the watcher is registered from a started activity, which seed
        // adds right away.
        private var isProcessVisible = true

        // Adds the hosting activity at registration so its later stop is matched by the set.
        fun seed(activity: Activity) {
            startedActivities.add(activity)
        }

        fun clear() {
            startedActivities.clear()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

        override fun onActivityStarted(activity: Activity) {
            if (!startedActivities.add(activity)) return
            // The first start after every activity stopped counts as returning to the foreground.
            if (!isProcessVisible) {
                isProcessVisible = true
                onAppReturnedToForeground()
            }
        }

        override fun onActivityResumed(activity: Activity) = Unit

        override fun onActivityPaused(activity: Activity) = Unit

        override fun onActivityStopped(activity: Activity) {
            if (!startedActivities.remove(activity)) return
            // Visibility ends only when the last started activity stops outside a configuration
            // change, so a rotation does not count as leaving and returning.
            if (startedActivities.isEmpty() && isProcessVisible && !activity.isChangingConfigurations) {
                isProcessVisible = false
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

        override fun onActivityDestroyed(activity: Activity) = Unit
    }

    private fun agentMotionEnabled(): Boolean {
        // API 26 and later ask the animator system directly. Earlier versions read the global
        // animator duration scale with a default of 1 and treat any failure as enabled, so only a
        // scale of 0 turns motion off.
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
    /**
     * Records that this account passed the gate, then runs the steps the gate held back: login
     * space selection, pending submits and the banner request.
     */
    internal fun allowHomeAfterMobileBind(accountId: String) {
        mobileBindGateState = mobileBindGateState.withPassedAccountId(accountId)
        presentLoginSpaceSelectionIfNeeded()
        continueHomeAfterMobileBindCheck()
        requestDailyCreditsBannerIfNeeded()
    }
    private fun animateDailyCreditsBannerDisappearance() {
        // Reads the current translation and alpha before cancelling, because
        // cancelDailyCreditsBannerAnimation resets translationY to 0; the fade then starts from
        // where the banner actually was, even mid-appearance.
        val beginCancelTranslationY = dailyCreditsBanner.translationY
        val beginCancelAlpha = dailyCreditsBanner.alpha
        cancelDailyCreditsBannerAnimation()
        isDailyCreditsBannerDismissing = true
        // Disabling the banner keeps a fading banner from taking taps.
        dailyCreditsBanner.isEnabled = false
        // Target is 16 dp above rest; at density 3 that is -48 px.
        val hiddenTranslationY = -dp(16).toFloat()
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 240L
            // Keep the close motion monotonic.
            interpolator = PathInterpolator(0.4f, 0f, 1f, 1f)
            // Linear blend per frame: starting at -8 px with alpha 1, progress 0.5 places the
            // banner at -8 + (-48 + 8) × 0.5 = -28 px with alpha 0.5.
            addUpdateListener { animator ->
                val progress = animator.animatedValue as Float
                dailyCreditsBanner.translationY = beginCancelTranslationY +
                    (hiddenTranslationY - beginCancelTranslationY) * progress
                dailyCreditsBanner.alpha = beginCancelAlpha * (1f - progress)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // cancelDailyCreditsBannerAnimation clears the field before cancelling, and a
                    // cancelled animator still reports its end, so this check skips hiding for a
                    // cancelled or replaced animator.
                    if (dailyCreditsBannerAnimator !== animation) return
                    dailyCreditsBannerAnimator = null
                    completeDailyCreditsBannerHiding()
                }
            })
        }
        // Restores the captured position, because the cancel above moved the banner back to 0.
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
        // Recommended rows built by createOnboardingQueryRow hold the arrow icon at index 0 and a
        // clipping FrameLayout with the text at index 1; any other structure returns without
        // animating.
        val textContainer = row.getChildAt(1) as? FrameLayout ?: return
        val textView = textContainer.getChildAt(0) as? TextView ?: return
        val generation = recommendedQueryAnimationGeneration
        // Description and click are bound to the new sample right away, while clicks stay off
        // until the reveal completes or cancelRecommendedQueryAnimations turns them back on.
        row.contentDescription = sample.resolveDisplayText()
        row.setOnClickListener {
            applyOnboardingSample(sample, null, -1, index)
        }
        row.isClickable = false
        // Newly added rows start fully transparent so they appear only through the reveal.
        if (isNewRow) {
            row.alpha = 0f
        }

        // A row that is not laid out cannot animate from its real size, so a layout listener
        // carrying the captured generation takes over.
        if (!ViewCompat.isLaidOut(row) || row.isLayoutRequested) {
            row.addOnLayoutChangeListener(
                RecommendedQueryLayoutListener(generation, this, row, index, textView, sample)
            )
            return
        }

        // A newer refresh started since the generation was read, so this row's animation is
        // skipped.
        if (generation != recommendedQueryAnimationGeneration) return
        // Fades out for 65 ms with a 55 ms stagger per index, so the fourth row (index 3) starts
        // after 165 ms; the reveal runnable then shows the new text.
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
        // A null agent leaves the builder unchanged. Blank name, avatar, avatar URL or type are
        // left out rather than sent as empty parameters.
        if (agent == null) return this
        AIChatRoute.appendAgentSnapshot(this, agent)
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
        // Once initialized, a call with the same layout does nothing; the first call after
        // onViewCreated always applies.
        if (agentLayoutInitialized && usesRedesignedAgentLayout == redesigned) return
        agentLayoutInitialized = true
        usesRedesignedAgentLayout = redesigned
        agentDesc.apply {
            visibility = if (redesigned || agentDesc.text.isNullOrBlank().not().not()) View.GONE else View.VISIBLE
            gravity = Gravity.START
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.accio_on_secondary))
            TextViewCompat.setLineHeight(this, dp(21))
        }
        // The recommended list is shown only in the redesigned layout.
        recommendedQueryContainer.visibility = if (redesigned) View.VISIBLE else View.GONE
    }
    internal fun applyAttributionAgentDecisionIfReady() {
        // Returns at once without a view or while a selection is being applied. Every later gate
        // logs a waiting reason and returns, leaving the decision stored for the next call from
        // resume, visibility, text, attachment or flow events.
        if (!isAdded || view == null || attributionSelectionOwned) return
        // Records the current home generation for link-flow decisions before any gate, so an
        // intervention made while they wait can later block them.
        rememberPendingLinkSelectionRevisions()
        val current = attributionDecisionStore.pickNextDecision() ?: return
        // The home must be resumed, shown, focused and not covered by the sidebar before any
        // decision applies.
        if (
            !isResumed ||
            isHidden ||
            isHomeVisibleByHost == false ||
            !isVisible ||
            view?.isShown != true ||
            activity?.hasWindowFocus() != true ||
            (activity?.let { SidebarManager.isSidebarVisible(it) } == true)
        ) {
            AttributionLogger.logWithLink("home_gate", current.consumptionId, "result=waiting reason=home_not_interactive")
            return
        }

        // The event needs a signed-in account id, which scopes the binding and intervention checks
        // below.
        val eventAccountId = SessionHolder.current().accountId ?: run {
            AttributionLogger.logWithLink(
                "home_gate",
                current.consumptionId,
                "result=waiting reason=account_unavailable",
            )
            return
        }
        // Login, account space selection, mobile bind and runtime readiness must all be complete.
        if (!isLoggedIn() || !isHomeTaskLoginFlowComplete()) {
            AttributionLogger.logWithLink(
                "home_gate",
                current.consumptionId,
                "result=waiting reason=login_incomplete",
            )
            return
        }
        // Attributed agents only open on the cloud (VPS) link type.
        if (viewModel.linkType.value != RcLinkType.VPS) {
            AttributionLogger.logWithLink(
                "home_gate",
                current.consumptionId,
                "result=waiting reason=not_vps",
            )
            return
        }
        // Waits until the space belongs to this account and is ready, not switching and not
        // synchronizing.
        val eventSpaceKey = confirmedAttributionSpaceKey(eventAccountId) ?: run {
            AttributionLogger.logWithLink(
                "home_gate",
                current.consumptionId,
                "result=waiting reason=space_unconfirmed",
            )
            return
        }
        // A submit waiting for login means the user already acted, so it counts as intervention
        // and the attribution does not override it.
        if (pendingSubmit != null) {
            AttributionLogger.logWithLink(
                "home_gate",
                current.consumptionId,
                "result=waiting reason=pending_user_submit",
            )
            markAttributionUserIntervention()
            return
        }

        // Re-read the decision now that the account and space are confirmed.
        val decision = nextEligibleAttributionDecision(eventAccountId, eventSpaceKey) ?: return
        // A decision scoped to a different account or space waits instead of applying here.
        if (decision.accountId != null && decision.accountId != eventAccountId) {
            AttributionLogger.logWithLink(
                "home_gate",
                decision.consumptionId,
                "result=waiting reason=account_mismatch",
            )
            return
        }
        if (decision.spaceKey != null && decision.spaceKey != eventSpaceKey) {
            AttributionLogger.logWithLink(
                "home_gate",
                decision.consumptionId,
                "result=waiting reason=space_mismatch",
            )
            return
        }

        // Binds the decision to this account and space; a failed bind is logged and dropped.
        val bound = attributionDecisionStore.bindDecision(
            decision.installId,
            eventAccountId,
            eventSpaceKey,
        ) ?: run {
            AttributionLogger.logFailure("home_gate", "result=rejected reason=bind_scope_failed")
            return
        }
        // History is marked pending once per install and scope, and only that first mark adds the
        // optimistic history entry.
        if (attributionDecisionStore.markHistoryPending(bound.installId, eventAccountId, eventSpaceKey)) {
            viewModel.attributionHistory.addOptimistic(bound)
        }
        // The space epoch at this moment becomes part of the selection's scope, so a later space
        // switch makes matchesScope fail.
        val requestedSpaceId = (AppSpaceManager.state.value as AppSpaceState).spaceEpoch

        val authorizedSelection = AgentHomeSelector.AttributedHomeSelection(
            bound.agentType,
            eventAccountId,
            eventSpaceKey,
            requestedSpaceId,
            bound.installId,
            bound.autoSend,
            if (bound.isLinkFlow) viewModel.lastSeen[bound.consumptionId] else null,
        )
        // An intervention recorded for this space or for the whole VPS scope both count.
        val userIntervened = attributionDecisionStore.hasIntervention(
            eventAccountId,
            "vps",
            eventSpaceKey,
        ) || attributionDecisionStore.hasIntervention(eventAccountId, "vps")
        // keepsUserIntervention decides, from the intervention flag and the home generation,
        // whether the user's own choice stays in place.
        if (authorizedSelection.keepsUserIntervention(userIntervened, viewModel.homeGeneration)) {
            AttributionLogger.logWithLink(
                "home_gate",
                bound.consumptionId,
                "result=waiting reason=user_intervened agentType=${bound.agentType}",
            )
            return
        }
        // Auto-send waits while anything would be overwritten or hidden: composer text,
        // attachments, a task sheet, the environment sheet, back-stack entries or a finishing
        // activity.
        if (
            bound.autoSend &&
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
                decision.consumptionId,
                "result=waiting reason=ui_busy",
            )
            return
        }

        // Without auto-send the decision only switches the home agent through the pending
        // selection.
        if (!bound.autoSend) {
            setPendingAttributedHomeSelection(authorizedSelection)
            applyPendingAttributedHomeSelectionIfReady()
            return
        }

        // Auto-send needs a non-blank query; a missing one is logged and the decision is dropped.
        val query = bound.query
            ?.takeUnless { it.isBlank() }
            ?: run {
                AttributionLogger.logFailure("home_gate", "result=rejected reason=query_missing")
                return
            }
        // claimAutoSend succeeds only once per install and scope, so a repeated event cannot open
        // a second chat.
        if (!attributionDecisionStore.claimAutoSend(bound.installId, eventAccountId, eventSpaceKey)) return

        // The selection is applied before navigating, so the home already shows the attributed
        // agent behind the chat page.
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
                    question = query,
                    linkType = RcLinkType.VPS,
                    agentId = null,
                    agent = null,
                    deviceName = getString(R.string.work_sidebar_tab_cloud),
                    model = CatalogItem.defaultItem(),
                    animateAttributedEntry = true,
                    attributedAgentType = bound.agentType,
                    attributedAccountId = eventAccountId,
                    attributedSpaceKey = eventSpaceKey,
                    attributedInstallId = bound.installId,
                    attributedSpaceEpoch = requestedSpaceId,
                )
            )
        } catch (exception: Exception) {
            // Navigation failed: the attributed opening is acknowledged and cleared so it does not
            // stay claimed.
            releaseAttributedOpening()
            AttributionLogger.logFailure(
                "chat_open",
                "result=failed reason=navigation_failed " +
                    "errorType=${exception.javaClass.simpleName}",
            )
        }
    }
    private fun applyHomeTitleLayout(root: View, agent: AgentVO) {
        // Agent types with a generic title hide the prompt but keep its space (INVISIBLE); the
        // other types hide the conversation option badge instead.
        val showsGenericTitle = AgentTypeRules.showsGenericTitle(agent.agentType)
        val promptView = root.findViewById<View>(R.id.accio_work_help_prompt)
        promptView.visibility = if (showsGenericTitle) View.INVISIBLE else View.VISIBLE
        if (!showsGenericTitle) {
            root.findViewById<View>(R.id.accio_work_conversation_option_shadow).visibility = View.INVISIBLE
        }
    }
    private fun applyInsets(view: View) {
        val topBar = view.findViewById<View>(R.id.accio_work_top_bar)
        val hero = view.findViewById<View>(R.id.accio_work_assistant_hero)
        // Local copy of the lateinit field so the lambdas below capture the view itself.
        val composeBar = composeBar
        val baseBottomPadding = resources.getDimensionPixelSize(R.dimen.work_compose_screen_bottom_spacing)
        // Shared between the footer callback and the insets listener.
        val lastBottomLayout = Ref.ObjectRef<Int?>()
        // Footer layout changes and inset passes both recompute the bottom layout using the same
        // stored keyboard height.
        composeBar.setOnHomeFooterLayoutChanged {
            updateBottomLayout(composeBar, baseBottomPadding, lastBottomLayout, view, hero)
        }
        updateBottomLayout(composeBar, baseBottomPadding, lastBottomLayout, view, hero)
        // Visible-frame tracking runs next to the insets listener, and isHomeKeyboardVisible
        // accepts either signal.
        initKeyboardVisibilityTracking(view, hero)

        ViewCompat.setOnApplyWindowInsetsListener(
            view,
        ) { _, insets ->
            val systemBars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.ime()
            )
            // The type mask includes the keyboard, so the top padding stays the status bar height
            // while the keyboard only affects the bottom.
            topBar.setPadding(
                topBar.paddingLeft,
                systemBars.top,
                topBar.paddingRight,
                topBar.paddingBottom,
            )
            // The keyboard counts only while this window has focus, so a keyboard belonging to
            // another window does not shift the home.
            val imeVisible = view.hasWindowFocus() &&
                insets.isVisible(WindowInsetsCompat.Type.ime())
            // Keeps the keyboard's bottom inset while it is shown and null otherwise;
            // updateBottomLayout reads null as keyboard closed.
            lastBottomLayout.element =
                if (imeVisible) insets.getInsets(WindowInsetsCompat.Type.ime()).bottom else null
            updateBottomLayout(composeBar, baseBottomPadding, lastBottomLayout, view, hero)
            imeVisibleFromInsets = imeVisible
            updateAssistantHeroVisibility(hero)
            insets
        }
        // Requests a fresh pass so the listener runs at least once even if insets were already
        // dispatched.
        ViewCompat.requestApplyInsets(view)
    }

    /**
     * Alternative insets handler: it puts the status bar height into the header's top margin,
     * records the navigation bar height, updates the bottom layout and keyboard flag, and re-clips
     * a visible category list since the space above the compose bar changed.
     */
    private fun onApplyInsets(
        root: View,
        header: View,
        lastImeBottom: Ref.ObjectRef<Int?>,
        assistantHero: View,
        bar: ComposeBar,
        baseBottomSpacing: Int,
        insets: WindowInsetsCompat,
    ): WindowInsetsCompat {
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val navBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        val imeVisible = root.hasWindowFocus() &&
            insets.isVisible(WindowInsetsCompat.Type.ime())

        navigationBarHeight = navBottom

        header.layoutParams = (header.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
            topMargin = systemBars.top
        }

        // Keep the keyboard height while it is shown; cleared when the keyboard is gone.
        lastImeBottom.element = if (imeVisible) imeBottom else null

        updateBottomLayout(bar, baseBottomSpacing, lastImeBottom, root, assistantHero)
        imeVisibleFromInsets = imeVisible
        updateAssistantHeroVisibility(assistantHero)
        if (::categoryQueryViewport.isInitialized && categoryQueryViewport.visibility == View.VISIBLE) {
            capCategoryQueryListHeight()
        }
        return insets
    }
    internal fun updateBottomLayout(
        bar: ComposeBar,
        baseBottomSpacing: Int,
        lastImeBottom: Ref.ObjectRef<Int?>,
        root: View,
        assistantHero: View,
    ) {
        // The connector entry uses its own spacing dimension. Example with base 24, connector 40,
        // footer whitespace 8 and reservation 100 px: a closed keyboard gives padding 40 − 8 = 32
        // and hero margin 100 + (24 − 40) = 84; an 800 px keyboard gives padding 800 and margin
        // 100.
        val bottomSpacing: Int = if (bar.isConnectorEntryVisible) {
            resources.getDimensionPixelSize(R.dimen.work_home_connector_screen_bottom_spacing)
        } else {
            baseBottomSpacing
        }

        // Keyboard open -> use only the keyboard offset; closed -> normal bottom spacing.
        val targetPadding = lastImeBottom.element ?: (bottomSpacing - bar.homeFooterBottomWhitespace)

        // Skips setPadding when nothing changed, avoiding a layout request on every inset pass.
        if (root.paddingBottom != targetPadding) {
            root.setPadding(
                root.paddingLeft,
                root.paddingTop,
                root.paddingRight,
                targetPadding,
            )
        }

        // Reserve hero footer space via the hero's ConstraintLayout bottom margin (not padding).
        val reserved = bar.homeHeroFooterReservation +
            if (lastImeBottom.element == null) baseBottomSpacing - bottomSpacing else 0
        // Likewise only a different margin updates the hero's layout params.
        if ((assistantHero.layoutParams as ConstraintLayout.LayoutParams).bottomMargin != reserved) {
            assistantHero.updateLayoutParams<ConstraintLayout.LayoutParams> {
                bottomMargin = reserved
            }
        }
    }
    private fun applyOnboardingSample(
        sample: OnboardingSample,
        category: OnboardingCategory?,
        categoryPosition: Int,
        queryPosition: Int,
        autoSubmit: Boolean = false,
        taskTracking: Map<String, String> = emptyMap(),
    ) {
        // A sample tap replaces any pending blank-tap focus clear, since focus is about to go to
        // the composer.
        pendingBlankTapFocusClear = false
        val agent = displayedHomeAgent()
        // Voice input is torn down because the sample replaces the composer text.
        voiceController?.destroy()
        voiceController = null
        // A recommended sample drops any selected category; a category sample marks the text as
        // category input and closes the list.
        if (category == null) {
            clearOnboardingCategory()
        } else {
            inputFromCategoryQuery = true
            isCategoryQueryListDismissed = true
        }
        // The position is looked up in the list the sample came from; a sample not found gives -1,
        // which is coerced to 0.
        val queries = category?.samples ?: recommendedQueries
        val samplePosition = queries.indexOf(sample).coerceAtLeast(0)
        val agentOnboarding = AgentHomeSelector.resolveAgentConfig(displayedHomeAgent(), onboardingConfig)
        // For a recommended sample, the owning category is whichever of the agent's categories
        // contains it, if any.
        val owningCategory = category
            ?: agentOnboarding.queries.firstOrNull { it.samples.contains(sample) }
        val indexInCategory = owningCategory?.samples?.indexOf(sample)?.takeIf { it >= 0 }
        val categoryKey = category?.category ?: "recommended"
        // Task cards, category lists and the recommended list get separate source labels for
        // reporting.
        val source = when {
            autoSubmit -> "home_task_card"
            category != null -> "category"
            else -> "recommended"
        }
        val position = if (category == null) queryPosition else categoryPosition
        val referenceCategory = owningCategory?.categoryName ?: categoryKey
        // Reported positions are 1-based: a task card at queryPosition 2 is reported as 3, and a
        // sample at index 0 of its category as 1.
        val referencePosition = if (autoSubmit) queryPosition + 1 else (indexInCategory ?: samplePosition) + 1
        val onboardingId = (samplePosition + 1).toString()
        // Stores the reference for the chat page. Task cards scope it to the selected agent's key;
        // other sources leave the scope null.
        PendingReferenceStore.setPending(
            PendingReferenceStore.Reference(
                sample.queryText,
                source,
                referenceCategory,
                referencePosition,
                trackingParams = taskTracking,
                scope = if (autoSubmit) viewModel.agentKey(selectedAgent?.id) else null,
            ),
        )
        // Task cards are tracked by their own card parameters, so only user taps report this
        // click.
        if (!autoSubmit) {
            UtTrackManager.trackClick(
                ":::accio_page.onboarding_clk",
                mapOf(
                    "onboardingId" to onboardingId,
                    "category" to categoryKey,
                    "position" to position.toString(),
                    "categoryPosition" to categoryPosition.toString(),
                    "queryPosition" to queryPosition.toString(),
                    "samplePosition" to samplePosition.toString(),
                    "hasPlugin" to sample.pluginCode.isNotBlank().toString(),
                    "hasSkill" to sample.skillId.isNotBlank().toString(),
                    "pluginId" to sample.pluginCode,
                    "skillId" to sample.skillId,
                    "queryText" to sample.queryText,
                    "source" to source,
                    "agentId" to displayedHomeAgent().id,
                    "agentType" to (displayedHomeAgent().agentType ?: ""),
                    "rcLinkType" to viewModel.linkType.value.name,
                ),
            )
        }
        // A plugin switched on by a previous sample is released before this one applies.
        releaseOnboardingOwnedPlugin()
        // The new generation invalidates any earlier reference still waiting for plugin or skill
        // results.
        val generation = ++onboardingGeneration
        // pluginCode and configuredPluginId both start as the trimmed plugin code; pluginCode is
        // cleared once the plugin resolves or is given up, while configuredPluginId stays for
        // reporting.
        val pending = PendingOnboardingReference(
            generation,
            onboardingId,
            position,
            source,
            categoryKey,
            categoryPosition,
            queryPosition,
            samplePosition,
            agent.agentType ?: "",
            SystemClock.elapsedRealtime(),
            agent.id,
            viewModel.linkType.value,
            sample.queryText,
            sample.pluginCode.trim().takeIf { it.isNotEmpty() },
            sample.pluginCode.trim().takeIf { it.isNotEmpty() },
            sample.skillId.trim().takeIf { it.isNotEmpty() },
            sample.pluginCode.isNotBlank(),
            sample.skillId.isNotBlank(),
        )
        pendingOnboardingReference = pending
        // Text goes in at once, and the skill chip only if the skill is already known.
        composeBar.applyOnboardingContent(
            sample.queryText,
            pending.skillId?.let { skillForOnboardingApply(it) },
        )
        // Task cards do not wait for plugins: the reference finishes with skillResolved true when
        // no skill is needed or the skill is among the merged skills, and the query is submitted
        // directly.
        if (autoSubmit) {
            finishPendingOnboarding(
                pending,
                pending.skillId == null ||
                    SkillPluginLookup.findSkill(pending.skillId, viewModel.mergedSkills(pending.agentId)) != null,
            )
            composeBar.clearInputFocusAndHideKeyboard()
            updateOnboardingVisibility()
            submit(sample.queryText)
            return
        }
        // The first pass uses cached plugins without allowing failure, so a miss keeps waiting
        // instead of reporting.
        resolvePendingOnboardingPlugin(viewModel.catalogPlugins(), false)
        // Skills resolve only once no plugin is pending; resolving a pending plugin continues with
        // the skill step itself.
        if (pendingOnboardingReference?.pluginCode == null) {
            val skillAgentId = homeAgentPresentation().selectedId
            val skills = skillAgentId?.let { viewModel.mergedSkills(it) }
            resolvePendingOnboardingSkill(skills ?: emptyList(), false)
        }
        // A plugin still unresolved gets a refreshed list, and on that list a miss is final
        // (failure allowed).
        if (pendingOnboardingReference?.pluginCode != null) {
            // The plugin was not found yet; reload the plugin list and retry.
            viewModel.refreshPlugins { plugins ->
                resolvePendingOnboardingPlugin(plugins, true)
            }
        }
        // A skill still missing after the plugin step is refetched for the selected agent, and
        // this time a miss is reported.
        homeAgentPresentation().selectedId?.let { skillAgentId ->
            if (pendingOnboardingReference?.pluginCode == null && pendingOnboardingReference?.skillId != null) {
                viewModel.refreshSkills(skillAgentId) { skills ->
                    resolvePendingOnboardingSkill(skills, true)
                }
            }
        }
        // Focus and keyboard go to the composer so the user can edit the sample before sending.
        composeBar.requestFocusAndShowKeyboard()
        updateOnboardingVisibility()
    }
    fun applyPendingAttributedHomeSelectionIfReady() {
        val pending = pendingAttributedHomeSelection
        // Applies only with a view and when no other attributed selection is being applied.
        if (pending != null && isAdded && view != null && !attributionSelectionOwned) {
            val accountId = AccountSession.accountId
            val spaceState = AppSpaceManager.state.value
            // Intervention is checked the same way as in applyAttributionAgentDecisionIfReady: the
            // space scope or the whole VPS scope.
            val userHasIntervened =
                attributionDecisionStore.hasIntervention(accountId, "vps", pending.spaceKey) ||
                    attributionDecisionStore.hasIntervention(accountId, "vps")
            val keepsIntervention = pending.keepsUserIntervention(userHasIntervened, viewModel.homeGeneration)
            // Requires login, the VPS link type and a scope that still matches this account,
            // confirmed space and space epoch; otherwise the selection is dropped further down.
            if (isLoggedIn() && viewModel.linkType.value == RcLinkType.VPS &&
                pending.matchesScope(
                    accountId,
                    confirmedAttributionSpaceKey(accountId),
                    spaceState.spaceEpoch,
                    keepsIntervention,
                )
            ) {
                // A matching selection waits, without being dropped, until the VPS link is ready.
                if (viewModel.readiness.value.phase != LinkReadinessPhase.READY) {
                    HomeLogger.infoFor(
                        "home_select",
                        pending.installId,
                        "result=waiting reason=vps_not_ready readiness=${viewModel.readiness.value.phase}",
                    )
                    return
                }
                viewModel.resolvePendingAttributedHomeSelection()
                // Continues only if the view model resolved this same pending selection to an
                // agent.
                val resolved = viewModel.attributedSelection.value?.takeIf { it.first == pending } ?: return
                val agent = resolved.second
                // The agent must also be in the current catalog, and the catalog entry rather than
                // the resolved copy becomes the selected agent.
                val projected = viewModel.catalogState.value.agentList.firstOrNull { it.id == agent.id }
                if (projected == null) {
                    HomeLogger.infoFor(
                        "home_select",
                        pending.installId,
                        "result=waiting reason=projection_missing agentId=${agent.id}",
                    )
                    return
                }
                // Marks the switch as attribution-driven so applySelectedHomeAgent records no
                // intervention; the finally block always clears the mark.
                attributionSelectionOwned = true
                try {
                    applySelectedHomeAgent(projected, RcLinkType.VPS)
                    // Without auto-send the auto-send claim is released here; if that fails, the
                    // pending selection stays set and the method returns.
                    if (!pending.autoSend &&
                        !attributionDecisionStore.releaseAutoSend(pending.installId, pending.accountId)
                    ) {
                        HomeLogger.warn("home_select", "result=rejected reason=complete_failed")
                        return
                    }
                    setPendingAttributedHomeSelection(null)
                    HomeLogger.info(
                        "home_select",
                        "result=selected agentType=${pending.agentType} agentId=${agent.id} autoSend=${pending.autoSend}",
                    )
                    viewModel.draftStore.logSwitchSucceeded(pending, agent.id)
                } finally {
                    attributionSelectionOwned = false
                }
                // After a successful switch, the next stored decision gets its turn on a later
                // frame.
                view?.post { applyAttributionAgentDecisionIfReady() }
                return
            }
            // The scope no longer matches, so the stale selection is discarded.
            setPendingAttributedHomeSelection(null)
            HomeLogger.info("home_select", "result=dropped reason=scope_changed")
        }
    }
    private fun applyPromotionTopRight(promotion: PromotionTopRight?) {
        // Only a different promotion redraws the header.
        if (promotionTopRight != promotion) {
            promotionTopRight = promotion
            val last = lastHeaderButtonState
            if (last != null) {
                // Reset the remembered state so the header button renders again.
                lastHeaderButtonState = HomeGuideState.Hidden
                // renderHeaderButton compares against the previous state, so resetting it to
                // Hidden first makes the upgrade exposure fire again for the new promotion.
                renderHeaderButton(last)
            }
        }
    }
    private fun applySelectedHomeAgent(
        agent: AgentVO,
        rcLinkType: RcLinkType,
        source: String = "home_entry",
        userInitiated: Boolean = true,
    ) {
        // A user switch outside attribution counts as intervention, which keeps attribution from
        // overriding the user's own choice.
        if (userInitiated && !attributionSelectionOwned) markAttributionUserIntervention()
        // Remembered before the switch to report where the user came from.
        val from = selectedAgent?.id.orEmpty()
        // Choosing an agent ends any preview.
        previewHomeAgent = null
        selectedAgent = agent
        // persist = true asks the view model to keep this choice; syncPreferredAgent later reads
        // the saved id.
        viewModel.applySelection(AgentHomeSelector.HomeSelection(agent, persist = true))
        viewModel.initializePluginDraft(agent.id)
        renderAgent()
        // Tracks only user switches to a different agent.
        if (from != agent.id && userInitiated && !attributionSelectionOwned) {
            UtTrackManager.trackClick(
                ":::accio_message.agent_select_clk",
                mapOf(
                    "entrySource" to "home",
                    "fromAgentId" to from,
                    "interactionSource" to source,
                    "toAgentId" to agent.id,
                    "agentName" to agent.name,
                    "agentType" to (agent.agentType ?: ""),
                    "rcLinkType" to rcLinkType.name,
                ),
            )
        }
        refreshConversationOptionCatalogIfNeeded()
    }

    private fun beginCarouselContentPreview() {
        // Any earlier preview is finished first, so only one set of transitions exists at a time.
        finishCarouselContentPreview()
        // The scope is recorded even when no transitions are created, so
        // deferCarouselRenderIfNeeded can still detect a scope change mid-scroll.
        carouselRenderScope = carouselScope()
        val root = view as? ViewGroup
        // Without a visible, measured hero, or with motion off, no transitions are created, and
        // updateCarouselContentPreview then returns early.
        if (root == null || !agentMotionEnabled() || assistantHero.visibility != View.VISIBLE || assistantHero.height <= 0) return
        // Ends running layout transitions and query animations so the previews start from settled
        // views.
        TransitionManager.endTransitions(root)
        cancelRecommendedQueryAnimations()
        carouselBodyTransition = HomeAgentContentTransition.createTransition(
            live = root.findViewById(R.id.accio_work_hero_content),
            host = heroStack
        )
        carouselBarTransition = HomeAgentContentTransition.createTransition(
            live = root.findViewById(R.id.accio_work_onboarding_queries),
            host = root
        )
        val heading = root.findViewById<View>(R.id.accio_work_home_heading)
        // The heading moves without fading its alpha, unlike the body and the bar.
        carouselHeadingTransition = HomeAgentContentTransition.createTransition(
            live = heading,
            host = heading.parent as ViewGroup,
            hideWithAlpha = false
        )
    }
    private fun beginHomeContentTransition() {
        // Skipped during a carousel preview or scroll, since those drive their own transitions.
        if (carouselBodyTransition != null || finishingCarouselPreview ||
            (::agentCarousel.isInitialized && agentCarousel.isScrolling)
        ) return
        val root = view as? ViewGroup ?: return
        // Only a resumed, shown, laid-out home with an applied agent layout animates.
        if (!agentLayoutInitialized || !isResumed || !root.isShown || !ViewCompat.isLaidOut(root)) return
        if (!agentMotionEnabled()) return
        val transition = TransitionSet().setOrdering(TransitionSet.ORDERING_TOGETHER)
        // All listed views fade together over 180 ms when their visibility changes.
        val body = Fade().setDuration(180L)
            .addTarget(R.id.accio_work_agent_desc)
            .addTarget(R.id.accio_work_help_prompt)
            .addTarget(R.id.accio_work_conversation_option_shadow)
            .addTarget(R.id.accio_work_recommended_queries)
            .addTarget(R.id.accio_work_onboarding_queries)
            .addTarget(R.id.accio_work_category_query_list)
            .addTarget(R.id.accio_work_assistant_hero)
        transition.addTransition(body)
        // Vertical position motion only runs while the keyboard is hidden.
        if (!isHomeKeyboardVisible()) {
            // Moves the hero content over 240 ms with a symmetric ease curve.
            transition.addTransition(PositionYTransition().setDuration(240L)
                .setInterpolator(PathInterpolator(0.42f, 0f, 0.58f, 1f))
                .addTarget(R.id.accio_work_hero_content))
        }
        // Captures the current state; view changes made after this call animate.
        TransitionManager.beginDelayedTransition(root, transition)
        root.postInvalidateOnAnimation()
    }
    private fun bindAgentAvatar(
        imageView: RoundImageView,
        agent: AgentVO?,
        sizePx: Int,
        cornerRadiusPx: Float,
        generatedBackground: Boolean = true,
        onBitmap: ((Bitmap) -> Unit)? = null
    ) {
        // Guest fallback images apply while there is no session, or to the local accio placeholder
        // before any agent is selected; otherwise the fallback is 0, meaning none.
        val guestFallback = if (!hasSessionForSubmit() || (selectedAgent == null && agent?.id == "accio")) when (agent?.agentType) {
            "omni-ecommerce-manager" -> R.drawable.work_guest_agent_ecommerce
            "accio-com-buyer-assistant" -> R.drawable.work_guest_agent_sourcing
            "design_expert" -> R.drawable.work_guest_agent_design
            else -> R.drawable.work_guest_agent_accio
        } else 0
        if (agent != null) {
            // Loads the agent's avatar with the fallback, background and generated-avatar flags.
            AccioWorkAvatarLoader.loadAgentAvatar(
                agent,
                imageView,
                sizePx,
                onBitmap,
                false,
                guestFallback,
                generatedBackground,
                usesGeneratedAvatar(agent)
            )
        } else {
            // With no agent, any loaded image is cleared and only the fallback, if one applies, is
            // shown.
            AccioWorkAvatarLoader.clearView(imageView)
            if (guestFallback != 0) imageView.setImageResource(guestFallback)
        }
        imageView.setRadius(cornerRadiusPx)
    }
    internal fun bindCarouselCard(card: WorkAgentCard, agent: AgentVO, preview: Boolean) {
        card.setAgentName(agent.name.ifBlank { getString(R.string.work_accio_assistant) })
        card.contentDescription = agent.name
        // The free badge is evaluated against the current time.
        card.setFreeBadgeVisible(AutoFreeEvaluator.isFreeAgent(agent, AutoFreeEvaluator.nowMillis()))
        val sizePx = dp(84)
        // Preview cards for default-order agents with no avatar of their own show a bundled guest
        // image instead of a generated one.
        val showsGuestAvatar = preview &&
                agent.avatarUrl.isNullOrBlank() &&
                agent.avatar.isNullOrBlank() &&
                AgentPriorityStore.getDefaultOrder().contains(agent.id)
        // A false result from beginAvatarBinding ends binding here, before either image path and
        // the plate sync.
        if (!card.beginAvatarBinding(
                agent = agent,
                isGuest = showsGuestAvatar,
                usesGeneratedAvatarBackground = !showsGuestAvatar && usesGeneratedAvatar(agent),
                media = AccioWorkAgentAvatarPresentation.fromAgent(agent)
            )
        ) return
        if (showsGuestAvatar) {
            AccioWorkAvatarLoader.clearView(card.avatarView)
            card.avatarView.setImageResource(
                when (agent.agentType) {
                    "accio-com-buyer-assistant" -> R.drawable.work_guest_agent_sourcing
                    "design_expert" -> R.drawable.work_guest_agent_design
                    else -> R.drawable.work_guest_agent_accio
                }
            )
            card.avatarView.setRadius(sizePx / 2f)
        } else {
            // Binds at 84 dp with a fully round radius, and syncs the plate again once the bitmap
            // arrives.
            bindAgentAvatar(card.avatarView, agent, sizePx, sizePx / 2f, false) {
                card.syncPlateFromAvatar()
            }
        }
        // The immediate sync covers images that are already available.
        card.syncPlateFromAvatar()
    }
    private fun bindComposer() {
        attachController = ComposeAttachController(this, object : ComposeAttachController.Callback {
            override fun onAttachmentSelected(attachment: ComposeAttachController.Attachment) {
                // A selected attachment joins the list, the bar redraws, and its upload starts
                // right away.
                val item = attachment.toComposeAttachmentItem()
                pendingAttachments.add(item)
                composeBar.attachments = pendingAttachments
                attachmentUploader.uploadItem(item)
            }

            override fun onSkillClick() {
                UtTrackManager.trackClick(
                    ":::accio_message.skill_entry_clk",
                    mapOf(
                        "entrySource" to "attach_menu",
                        "agentId" to (selectedAgent?.id ?: ""),
                        "rcLinkType" to viewModel.linkType.value.name
                    )
                )
                showSkillPanel("")
            }
        })
        attachmentUploader = ComposeAttachmentUploader(
            activity = requireActivity(),
            callback = object : ComposeAttachmentUploader.Callback {
                override fun onUploadProgress(itemId: String, percent: Int) {}

                override fun onUploadSuccess(itemId: String, url: String, ossPath: String, md5: String) {
                    // Success replaces the item by id with its URL, storage path and hash.
                    updateAttachment(itemId) {
                        it.copy(
                            state = ComposeAttachmentItem.State.SUCCESS,
                            url = url,
                            ossPath = ossPath,
                            md5 = md5
                        )
                    }
                }

                override fun onUploadFail(itemId: String, error: String?) {
                    // Failure marks the item failed, then shows a toast if the fragment still has
                    // a context.
                    updateAttachment(itemId) {
                        it.copy(state = ComposeAttachmentItem.State.FAIL, error = error)
                    }
                    context?.let { ctx ->
                        AccioDPLToast.showText(
                            ctx,
                            ctx.getString(R.string.work_attachment_upload_failed)
                        )
                    }
                }
            },
            accountIdProvider = { AccioWorkAttachmentPlanner.ossBizId }
        )
        // Each compose-bar callback goes to the fragment's handler of that event.
        skillPanelController = ComposeSkillPanelController(::onSkillSelected)
        // The model panel runs on the view lifecycle scope, so its work stops with the view.
        modelPanelController = ComposeModelPanelController(viewLifecycleOwner.lifecycleScope, ::onModelSelected)
        pluginPanelController = ComposePluginPanelController(::onPluginToggled)
        composeBar.onSubmit = ::onSubmitText
        composeBar.onTextChanged = ::onInputTextChanged
        composeBar.onInputFocusChanged = ::onComposeFocusChanged
        composeBar.onClearAll = ::onComposerReset
        composeBar.onHomeCategoryClose = ::onOnboardingCategoryCleared
        composeBar.onExtraActionClick = ::onExtraActionClicked
        composeBar.onPlaceholderClick = ::onPlaceholderActionClicked
        composeBar.onAttachClick = ::onAttachClicked
        // Removing the last attachment can let a waiting auto-send attribution proceed.
        composeBar.onAttachmentRemove = { itemId ->
            pendingAttachments.removeAll { it.id == itemId }
            composeBar.attachments = pendingAttachments
            if (pendingAttachments.isEmpty()) {
                applyAttributionAgentDecisionIfReady()
            }
        }
        composeBar.onPluginClick = ::onPluginEntryClicked
        composeBar.onOnboardingPluginRemove = ::onPluginChipRemoved
        composeBar.onSkillQueryChanged = ::onSkillQueryChanged
        composeBar.onSkillQueryDismiss = ::onSkillQueryCleared
        // Voice clicks are tracked before onVoiceClicked checks login.
        composeBar.onVoiceClick = {
            UtTrackManager.trackClick(
                UtHomeEvent.VOICE_ENTRY_CLK,
                mapOf("rcLinkType" to viewModel.linkType.value.name)
            )
            onVoiceClicked()
        }
        composeBar.onSwitchModel = ::onModelClicked
        // Draws the initial link type state once the composer is wired.
        renderLinkType(viewModel.linkType.value)
    }

    private fun bindConversationOptionEntry(root: View) {
        conversationOptionEntry = root.findViewById(R.id.accio_work_conversation_option_entry)
        conversationOptionShadow = root.findViewById(R.id.accio_work_conversation_option_shadow)
        conversationOptionEntry?.setOnClickListener {
            // Leave the option sheet closed while a carousel scroll is in flight.
            if (!agentCarousel.isScrolling) {
                showConversationOptionSheet()
            }
        }
    }
    private fun bindConversationOptionBadge(
        entry: View,
        title: String,
        logoOptionId: String?
    ) {
        // Draws the option title, and a logo only when the option id maps to an event icon.
        val label = entry.findViewById<TextView>(R.id.accio_work_conversation_option_label)
        label.typeface = FontManager.getMediumTypeface()
        label.text = title
        val iconRes = logoOptionId?.let(WorkEventAssets::getEventIconRes)
        val logoPlate = entry.findViewById<View>(R.id.accio_work_conversation_option_logo_plate)
        val logoIcon = entry.findViewById<ImageView>(R.id.accio_work_conversation_option_icon)
        if (logoOptionId != null && iconRes != null) {
            // The plate is the icon plus 4 dp on each side: an icon span of 40 dp gives a 48 × 24
            // dp plate around a 40 × 16 dp icon.
            val iconW = dp(WorkEventAssets.getEventSpan(logoOptionId))
            val iconH = dp(16)
            val padding = dp(4)
            logoPlate.visibility = View.VISIBLE
            logoIcon.visibility = View.VISIBLE
            logoIcon.updateLayoutParams<ViewGroup.LayoutParams> {
                width = iconW
                height = iconH
            }
            logoPlate.updateLayoutParams<ViewGroup.LayoutParams> {
                width = iconW + padding * 2
                height = iconH + padding * 2
            }
            logoIcon.setImageResource(iconRes)
        } else {
            // Without an icon, plate and icon are removed from layout.
            logoPlate.visibility = View.GONE
            logoIcon.visibility = View.GONE
        }
    }
    /**
     * Empty string when no account is signed in.
     */
    private fun currentUserId(): String = AccountSession.getInstance().accountId.orEmpty()
    private fun onSkillSelected(skill: Skill) {
        UtTrackManager.trackClick(
            ":::accio_message.skill_select_clk",
            mapOf(
                "skillId" to skill.id,
                "entrySource" to "skill_panel",
                "agentId" to (selectedAgent?.id ?: ""),
                "rcLinkType" to viewModel.linkType.value.name
            )
        )
        // Inserts the chosen skill into the composer after tracking.
        composeBar.insertSkill(skill)
    }
    private fun onComposeActiveChanged(active: Boolean) {
        // Each controller is touched only after it was created.
        if (::modelPanelController.isInitialized) {
            modelPanelController.setActive(active)
        }
        if (::agentCarousel.isInitialized) {
            renderHomeAgentCarousel()
        }
    }
    private fun onModelSelected(model: ComposeModel) {
        // Stores the model and updates the bar label at once.
        viewModel.selectModel(model)
        composeBar.setModelLabel(model.name, model.id)
    }
    private fun onPluginToggled(
        pluginId: String,
        enabled: Boolean,
        allReferencedIds: Set<String>,
        complete: (Result<Set<String>>) -> Unit
    ) {
        pluginSelectionRevision += 1L
        UtTrackManager.trackClick(
            ":::accio_message.plugin_toggle_clk",
            mapOf(
                "pluginId" to pluginId,
                "enabled" to enabled.toString(),
                "referencedPluginCount" to allReferencedIds.size.toString(),
                "agentId" to (selectedAgent?.id ?: ""),
                "rcLinkType" to viewModel.linkType.value.name
            )
        )
        // A plugin the user toggles is no longer owned by onboarding, so
        // releaseOnboardingOwnedPlugin leaves it alone.
        if (pluginId == onboardingOwnedPlugin?.id) {
            onboardingOwnedPlugin = null
        }
        // A disabled plugin no longer backs the pending onboarding reference.
        if (!enabled && pendingOnboardingReference?.resolvedPlugin?.id == pluginId) {
            pendingOnboardingReference = pendingOnboardingReference?.copy(resolvedPlugin = null)
        }
        // complete receives the referenced ids after the binding call, or its failure; the agent
        // re-renders either way.
        viewModel.setPluginBinding(pluginId, enabled) { result ->
            complete(result.map { viewModel.referencedPluginIds.toSet() })
            result.exceptionOrNull()?.let { error ->
                context?.let { AccioDPLToast.showText(it, AccioWorkRuntime.describeError(error)) }
            }
            renderAgent()
        }
    }
    private fun onOnboardingCategoryCleared() {
        clearOnboardingCategory()
    }
    private fun onComposerReset() {
        // Clearing the composer abandons the pending reference, its stored copy, attachments, the
        // onboarding plugin and the category.
        onboardingGeneration += 1L
        pendingOnboardingReference = null
        PendingReferenceStore.clearPending()
        pendingAttachments.clear()
        releaseOnboardingOwnedPlugin()
        clearOnboardingCategory()
    }
    private fun onComposeFocusChanged(hasFocus: Boolean) {
        // Focus changes can change what should sit above the compose bar.
        updateOnboardingVisibility()
    }
    private fun onInputTextChanged(value: String) {
        // Edits clear a stored reference whose text no longer matches, except during
        // dispatchChat's own clear.
        if (!suppressOnboardingAskStartTextInvalidation) {
            PendingReferenceStore.clearIfMatches(value)
        }
        // Empty text ends the category-query origin.
        if (value.isEmpty()) {
            inputFromCategoryQuery = false
        }
        // Typing over a selected category drops it unless the text came from the category query.
        if (value.isNotEmpty() && selectedOnboardingCategoryIndex != null && !inputFromCategoryQuery) {
            clearOnboardingCategory()
        } else if (selectedOnboardingCategoryIndex != null) {
            isCategoryQueryListDismissed = value.isNotEmpty()
        }
        updateOnboardingVisibility()
        // Blank text can unblock a waiting auto-send attribution.
        if (value.isBlank()) {
            applyAttributionAgentDecisionIfReady()
        }
    }
    private fun onSubmitText(text: String) {
        submit(text)
    }
    private fun onExtraActionClicked(action: ComposeExtraAction) {
        // Every action requires login first; the scene labels the sign-in entry.
        if (!requireLoginForHomeAction(action.loginScene())) return
        when (action) {
            ComposeExtraAction.ENVIRONMENT -> showEnvironmentSheet()
            ComposeExtraAction.PROJECT -> AccioDPLToast.showText(
                requireContext(),
                getString(R.string.work_workspace_edit_unsupported_toast)
            )
            ComposeExtraAction.PERMISSION_MODE -> {
                dismissSkillPanelIfShowing()
                onModeClicked()
            }
            // Asks the view model to retry the link connection.
            ComposeExtraAction.CONNECTION_RETRY -> viewModel.retryConnection()
        }
    }
    private fun onPlaceholderActionClicked(action: ComposeBar.PlaceholderAction) {
        if (!requireLoginForHomeAction(action.loginScene())) return
        when (action) {
            // These placeholder actions do nothing beyond the login check.
            ComposeBar.PlaceholderAction.ATTACH,
            ComposeBar.PlaceholderAction.CLIPBOARD,
            ComposeBar.PlaceholderAction.MIC -> Unit
            ComposeBar.PlaceholderAction.PROJECT -> AccioDPLToast.showText(
                requireContext(),
                getString(R.string.work_workspace_edit_unsupported_toast)
            )
            ComposeBar.PlaceholderAction.MODE -> {
                dismissSkillPanelIfShowing()
                onModeClicked()
            }
        }
    }
    private fun onAttachClicked(anchor: View) {
        if (!requireLoginForHomeAction("attach")) return
        dismissSkillPanelIfShowing()
        attachController.showMenu(anchor)
    }
    private fun onPluginEntryClicked(anchor: View) {
        if (!requireLoginForHomeAction("plugin")) return
        // The entry toggles: a showing panel closes; otherwise plugins refresh and the panel
        // opens.
        if (pluginPanelController.isPopupShowing()) {
            UtTrackManager.trackClick(
                ":::accio_message.plugin_entry_clk",
                mapOf(
                    "action" to "close",
                    "rcLinkType" to viewModel.linkType.value.name
                )
            )
            pluginPanelController.dismiss()
        } else {
            UtTrackManager.trackClick(
                ":::accio_message.plugin_entry_clk",
                mapOf(
                    "action" to "open",
                    "agentId" to (selectedAgent?.id ?: ""),
                    "rcLinkType" to viewModel.linkType.value.name
                )
            )
            dismissSkillPanelIfShowing()
            // Refreshes the catalog and, for a selected agent, its plugins before showing the
            // panel.
            viewModel.refreshPlugins()
            val agentId = selectedAgent?.id ?: ""
            if (!agentId.isBlank()) {
                viewModel.loadAgentPlugins(agentId)
            }
            UtTrackManager.trackExposure(
                ":::accio_message.plugin_panel_exp",
                mapOf(
                    "pluginCount" to viewModel.catalogPlugins().size.toString(),
                    "referencedPluginCount" to viewModel.referencedPluginIds.size.toString(),
                    "agentId" to agentId,
                    "rcLinkType" to viewModel.linkType.value.name
                )
            )
            // Passes the agent's plugins, the referenced ids, the link type, the agent's required
            // ids and the panel state.
            pluginPanelController.show(
                composeBar,
                viewModel.pluginsForAgent(selectedAgent),
                viewModel.referencedPluginIds.toSet(),
                viewModel.linkType.value,
                selectedAgent?.requiredPluginIds?.toSet() ?: emptySet(),
                viewModel.pluginPanelState
            )
        }
    }
    private fun onPluginChipRemoved(pluginId: String) {
        // Removal counts as a plugin change for any submit waiting on authorization.
        pluginSelectionRevision += 1L
        val requiredPluginIds = selectedAgent?.requiredPluginIds ?: emptyList()
        // Plugins the agent requires stay referenced.
        if (!requiredPluginIds.toSet().contains(pluginId)) {
            viewModel.setPluginBinding(pluginId, false)
        }
        // Ownership and the resolved reference are cleared for the removed plugin, so neither
        // re-adds nor reports it.
        if (onboardingOwnedPlugin?.id == pluginId) {
            onboardingOwnedPlugin = null
        }
        if (pendingOnboardingReference?.resolvedPlugin?.id == pluginId) {
            pendingOnboardingReference = pendingOnboardingReference?.copy(resolvedPlugin = null)
        }
    }
    private fun onSkillQueryChanged(query: String) {
        showSkillPanel(query)
    }
    private fun onSkillQueryCleared() {
        dismissSkillPanelIfShowing()
    }
    private fun onVoiceClicked() {
        if (!requireLoginForHomeAction("voice")) return
        dismissSkillPanelIfShowing()
        // The keyboard closes before voice input starts.
        composeBar.clearInputFocusAndHideKeyboard()
        ensureVoiceController().startVoiceInput()
    }
    private fun onModelClicked() {
        if (!requireLoginForHomeAction("model")) return
        dismissSkillPanelIfShowing()
        // Models refresh while the panel shows the current list and selection.
        viewModel.refreshModels()
        modelPanelController.show(
            composeBar,
            viewModel.models.value,
            viewModel.selectedModel.value.id,
            viewModel.linkType.value
        )
    }

    private fun bindHeaderEnvironment(readinessState: LinkReadinessState) {
        if (!this::topEnvironment.isInitialized) return
        // The device name comes from the paired PC when there is one, otherwise from the
        // connection snapshot.
        val pcDevice = viewModel.pcDevice.value
        val deviceName = if (pcDevice != null) {
            pcDevice.deviceName
        } else {
            viewModel.connectionInfo.value?.snapshotDeviceName
        }
        // A blank name or the generic desktop label falls back to the desktop environment string.
        val name = deviceName.orEmpty().trim().takeIf { it.isNotEmpty() && it != getString(R.string.work_cd_desktop) }
            ?: getString(R.string.work_environment_desktop)
        // Status combines login, whether the link is PC, and the readiness phase.
        val status = HomeEnvironmentStatus.from(
            isLoggedIn(),
            readinessState.linkType == RcLinkType.PC,
            readinessState.phase,
        )
        val tint = ContextCompat.getColor(requireContext(), R.color.work_home_text_secondary)
        topEnvironment.visibility = View.VISIBLE
        // A status title wins over the device name.
        topEnvironmentText.text = status.titleRes?.let(::getString) ?: name
        topEnvironmentText.setTextColor(
            if (status.isDisconnected) ContextCompat.getColor(
                requireContext(),
                R.color.work_home_environment_warning,
            ) else tint,
        )
        topEnvironment.contentDescription = topEnvironmentText.text
        // A loading status hides the icon in favour of the loading view.
        topEnvironmentIcon.visibility = if (status.isLoading) View.GONE else View.VISIBLE
        topEnvironmentIcon.setImageResource(
            when {
                // Warning icon when disconnected, cloud for guests or VPS, computer otherwise.
                status.isDisconnected -> R.drawable.work_home_environment_info
                status == HomeEnvironmentStatus.GUEST || readinessState.linkType == RcLinkType.VPS ->
                    R.drawable.work_home_environment_cloud

                else -> R.drawable.work_home_environment_computer
            },
        )
        // A disconnected warning icon keeps its own colors; other icons take the secondary text
        // tint.
        topEnvironmentIcon.imageTintList = if (status.isDisconnected) null else ColorStateList.valueOf(tint)
        topEnvironmentDown.imageTintList = ColorStateList.valueOf(tint)
        topEnvironmentOnlineDot.visibility = if (status.showsOnlineDot) View.VISIBLE else View.GONE
        topEnvironmentLoading.visibility = if (status.isLoading) View.VISIBLE else View.GONE
        // The loading animation runs only while resumed and visible.
        topEnvironmentLoading.animationEnabled =
            status.isLoading && isResumed && !isHidden &&
                isHomeVisibleByHost != false
    }
    private fun bindHomeSpaceDiagnostics() {
        if (view == null) return
        // shownProvider is a lambda, so diagnostics read visibility when they need it rather than
        // now.
        spaceDiagnostics.bind(
            linkType = viewModel.linkType.value.name.lowercase(),
            availableAgentIds = viewModel.agents.value.map { it.id },
            hasSelectedAgent = selectedAgent != null,
            shownProvider = { isResumed && !isHidden && isHomeVisibleByHost != false && view?.isShown == true },
        )
    }
    private fun bindStaticActions(view: View) {
        view.findViewById<View>(R.id.accio_work_menu_button).setOnClickListener {
            pauseEnvironmentGuide()
            UtTrackManager.trackClick(
                ":::accio_page.menu_clk",
                mapOf("rcLinkType" to viewModel.linkType.value.name),
            )
            // A bound opener wins; otherwise the activity is used if it implements
            // AccioWorkSidebarOpener.
            sidebarOpener?.run() ?: (activity as? AccioWorkSidebarOpener)?.openAccioWorkSidebar()
        }
    }
    private fun buildDynamicCopyRichText(segments: List<DynamicCopyTextSegment>): CharSequence {
        // Example: segments "Get ", "50" (highlighted) and " credits" give "Get 50 credits" with
        // color and bold spans over indices 4 to 6.
        val builder = SpannableStringBuilder()
        for (segment in segments) {
            val start = builder.length
            builder.append(segment.text)
            // Only highlighted segments get spans; a missing bold typeface falls back to the
            // default bold one.
            if (segment.highlighted) {
                val color = ContextCompat.getColor(requireContext(), R.color.accio_accent_brand_color)
                builder.setSpan(ForegroundColorSpan(color), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                val typeface = FontManager.boldTypeface() ?: Typeface.DEFAULT_BOLD
                builder.setSpan(CustomTypefaceSpan(typeface), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return builder
    }
    // A result only applies to the latest request for the account that is still bound.
    private fun canApplyDailyCreditsResult(generation: Long, accountId: String?): Boolean =
        generation == dailyCreditsRequestGeneration && isAdded && view != null &&
            mobileBindAccountId() == accountId
    private fun canPresentMobileBind(): Boolean {
        val root = view ?: return false
        // Presentable means added, attached to a window, and with a view lifecycle at least
        // resumed.
        return isAdded && root.isAttachedToWindow &&
            viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    }
    internal fun canShowEnvironmentGuide(): Boolean {
        val root = view ?: return false
        val hostActivity = activity ?: return false
        // Every condition must hold: views ready, resumed, visible, logged in, no keyboard, window
        // focus, no environment or mobile-bind sheet, and no pending mobile-bind sheet.
        return this::composeBar.isInitialized && this::topEnvironment.isInitialized && isResumed && !isHidden &&
            isHomeVisibleByHost != false && isLoggedIn() && !isHomeKeyboardVisible() && root.isShown &&
            topEnvironment.isShown && root.hasWindowFocus() && !ActivityStateUtils.isUnavailable(hostActivity) &&
            environmentController?.isShowing() != true &&
            mobileBindSheet?.isShowing() != true &&
            pendingMobileBindAccountId == null
    }
    private fun cancelDailyCreditsBannerAnimation() {
        val animator = dailyCreditsBannerAnimator
        // The field is cleared before cancel, so the animator's end callback fails its identity
        // check; translation returns to 0.
        dailyCreditsBannerAnimator = null
        animator?.cancel()
        isDailyCreditsBannerDismissing = false
        if (this::dailyCreditsBanner.isInitialized) {
            dailyCreditsBanner.translationY = 0f
        }
    }
    private fun cancelDailyCreditsBannerAutoDismiss() {
        dailyCreditsAutoDismissJob?.cancel()
        dailyCreditsAutoDismissJob = null
    }
    private fun cancelDailyCreditsBannerReadinessRetry() {
        // Removes the queued retry and resets the attempt count.
        dailyCreditsWindowFocusRoot?.removeCallbacks(dailyCreditsReadinessRetry)
        dailyCreditsReadinessRetryCount = 0
    }
    private fun cancelRecommendedQueryAnimations() {
        // The new generation comes first, so callbacks queued from the old rows see a mismatch.
        recommendedQueryAnimationGeneration++
        for (animator in recommendedQuerySweeps) {
            animator.cancel()
        }
        recommendedQuerySweeps.clear()
        if (this::recommendedQueryContainer.isInitialized) {
            // Rows are put back in their resting, clickable state.
            for (index in 0 until recommendedQueryContainer.childCount) {
                val row = recommendedQueryContainer.getChildAt(index) as? RecommendedQueryRow ?: continue
                row.animate().cancel()
                row.revealProgress = null
                row.alpha = 1f
                row.translationX = 0f
                row.rotationY = 0f
                row.isClickable = true
            }
        }
    }
    private fun capCategoryQueryListHeight() {
        clipCategoryQueryListBelowTopBar()
    }
    /**
     * Joined with "|", for example "a1|VPS|w1|accio"; any part changing means a preview's prepared
     * content no longer applies.
     */
    private fun carouselScope(): String = listOf(
        AccountSession.getInstance().accountId,
        viewModel.linkType.value.name,
        viewModel.workspaceId,
        displayedHomeAgent().id,
    ).joinToString("|")
    /** Accio Work 首页。 */

    private fun checkMobileBindThenContinue() {
        // Nothing to check for a blank account or one that isUnrelatedAccount rejects.
        val accountId = mobileBindAccountId()
        if (accountId.isBlank() || !mobileBindGateState.isUnrelatedAccount(accountId)) {
            return
        }
        val activeJob = mobileBindCheckJob
        // A running check marks a recheck instead of starting a second one.
        if (activeJob?.isActive == true) {
            hasPendingMobileBindRecheck = true
            return
        }
        // Without a repository (no view) nothing runs.
        val repository = mobileBindRepository ?: return
        mobileBindGateState = mobileBindGateState.withCheckingAccountId(accountId)
        val job = viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The status query runs on the IO dispatcher.
                val status = withContext(Dispatchers.IO) {
                    repository.queryStatus()
                }
                // A result for an account that is no longer current is ignored.
                if (mobileBindAccountId() != accountId) {
                    return@launch
                }
                val nextState = mobileBindGateState.updatePassedAccount(accountId, status)
                // updatePassedAccount returns the same instance when it changes nothing, and then
                // nothing more happens.
                if (nextState === mobileBindGateState) {
                    return@launch
                }
                mobileBindGateState = nextState
                // A bound mobile or no bind requirement passes the gate; otherwise the bind sheet
                // is presented.
                if (status.mobileBound || !status.needBindMobile) {
                    allowHomeAfterMobileBind(accountId)
                } else {
                    presentMobileBindIfNeeded(accountId)
                }
            } catch (error: Throwable) {
                // Cancellation is rethrown so the coroutine ends as cancelled rather than as a
                // failed check.
                if (error is CancellationException) {
                    throw error
                }
                // Any other failure lets the home continue instead of blocking on the check.
                if (mobileBindAccountId() == accountId) {
                    mobileBindGateState = mobileBindGateState.clearCheckingAccountId(accountId)
                    continueHomeAfterMobileBindCheck()
                }
            } finally {
                // Clears the field only if it still holds this job and not a newer one.
                if (mobileBindCheckJob === coroutineContext[Job]) {
                    mobileBindCheckJob = null
                }
                // A check requested while this one ran gets exactly one more run.
                consumePendingMobileBindRecheck(accountId)
            }
        }
        mobileBindCheckJob = job
    }
    private fun clearOnboardingCategory() {
        // Each view is guarded, so this can run before the views exist.
        selectedOnboardingCategoryIndex = null
        inputFromCategoryQuery = false
        isCategoryQueryListDismissed = false
        displayedCategoryQueries = emptyList()
        if (::categoryQueryContainer.isInitialized) {
            categoryQueryContainer.removeAllViews()
        }
        if (::composeBar.isInitialized) {
            composeBar.setHomeCategory(null)
        }
        if (::assistantHero.isInitialized) {
            updateOnboardingVisibility()
        }
    }
    private fun clipCategoryQueryListBelowTopBar() {
        if (!::categoryQueryViewport.isInitialized || !::composeBar.isInitialized) {
            return
        }
        val root = view ?: return
        val topBar = root.findViewById<View>(R.id.accio_work_top_bar) ?: return
        if (categoryQueryViewport.visibility != View.VISIBLE) {
            categoryQueryViewport.clipBounds = null
            return
        }

        // Example: top bar bottom 200, viewport top 150, height 400, width 1000 give overlap 50
        // and clip (0, 50, 1000, 400); compose bar top 1600 with 16 px margins caps the height at
        // 1600 − 200 − 32 = 1368.
        val viewportTop = categoryQueryViewport.top
        val viewportHeight = categoryQueryViewport.height
        val viewportWidth = categoryQueryViewport.width

        // 视口被顶栏遮住的高度
        val topBarOverlap = (topBar.bottom - viewportTop).coerceAtLeast(0)

        // A zero-sized viewport keeps its previous clip.
        if (viewportWidth > 0 && viewportHeight > 0) {
            val top = topBarOverlap.coerceAtMost(viewportHeight)
            categoryQueryViewport.clipBounds = Rect(0, top, viewportWidth, viewportHeight)
        }
        val layoutParams = categoryQueryViewport.layoutParams as? ConstraintLayout.LayoutParams ?: return
        val maxHeight = (
            composeBar.top - topBar.bottom - layoutParams.topMargin - layoutParams.bottomMargin
            ).coerceAtLeast(0)
        // Layout params are reassigned only when the cap changes.
        if (layoutParams.matchConstraintMaxHeight != maxHeight) {
            layoutParams.matchConstraintMaxHeight = maxHeight
            categoryQueryViewport.layoutParams = layoutParams
        }
    }
    private fun completeDailyCreditsBannerHiding() {
        // Hiding ends any animation and restores alpha and enabled state so the next show starts
        // clean.
        cancelDailyCreditsBannerAnimation()
        dailyCreditsBanner.visibility = View.GONE
        dailyCreditsBanner.alpha = 1f
        dailyCreditsBanner.isEnabled = true
    }
    private fun completeEnvironmentGuide() {
        if (environmentGuide == null) return
        // Marks the exposure finished before the guide is removed.
        environmentGuideExposure.finish(SystemClock.uptimeMillis())
        pauseEnvironmentGuide()
    }
    internal fun confirmedAttributionSpaceKey(accountId: String?): String? {
        // Returns the space's stable key only when the space belongs to this account and is ready,
        // not switching and not synchronizing; otherwise null.
        val appSpaceState = AppSpaceManager.state.value
        val resolvedSpaceKey = appSpaceState.space.stableKey
        return resolvedSpaceKey.takeIf {
            accountId != null &&
                accountId == appSpaceState.accountId &&
                appSpaceState.isReady &&
                !appSpaceState.isSwitching &&
                !appSpaceState.isSynchronizing
        }
    }
    private fun consumePendingMobileBindRecheck(accountId: String) {
        // Runs a requested recheck once, and only for the same account with a view, a login and a
        // resumed lifecycle.
        if (!hasPendingMobileBindRecheck) {
            return
        }
        hasPendingMobileBindRecheck = false
        if (mobileBindAccountId() == accountId &&
            view != null && isLoggedIn() &&
            viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            checkMobileBindThenContinue()
        }
    }
    private fun continueHomeAfterMobileBindCheck() {
        // Clears the bind token, pending presentation and any sheet, then retries submits that
        // were waiting for the gate.
        mobileBindVerifyToken = null
        pendingMobileBindAccountId = null
        mobileBindPresentRounds = 0
        mobileBindPresentTicks = 0
        view?.removeCallbacks(mobileBindPresentPoll)
        mobileBindSheet?.dismiss()
        mobileBindSheet = null
        resumePendingSubmitIfReady()
        maybeRetryPendingResume()
    }
    private fun conversationOptionTitle(
        catalog: AccioWorkConversationOptionsCatalog?,
        selected: AccioWorkConversationOption?,
    ): String? {
        // The option name is its display name, or its id when the name is blank.
        val resolvedItemName = if (selected == null) {
            null
        } else {
            selected.displayName.takeIf { displayName ->
                displayName.isBlank().not()
            } ?: selected.id
        }
        // TitleResolver receives the catalog label, whether any option is available, and the
        // option name.
        return TitleResolver.resolveDisplayTitle(
            catalog?.label,
            catalog?.options.orEmpty().any { option ->
                option.isAvailable
            },
            resolvedItemName,
        )
    }
    /** 构建 onboarding 选项胶囊按钮。 */
    private fun createOnboardingOptionTab(option: OnboardingOption): ShadowContainer {
        val context = requireContext()
        // The shadow blur sets the negative margins that let neighbouring pill shadows overlap.
        val shadowBlurPx = onboardingPillShadowBlurPx()
        val tab = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            orientation = LinearLayout.HORIZONTAL
            val padding = onboardingCategoryBubblePaddingPx()
            setPadding(padding, 0, padding, 0)
        }
        // The icon is added only for a non-blank URL.
        if (!option.optionIcon.isBlank()) {
            tab.addView(
                LoadableImageView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(dp(16), dp(16)).apply {
                        marginEnd = dp(4)
                    }
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    load(option.optionIcon)
                },
            )
        }
        tab.addView(
            TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                gravity = Gravity.CENTER
                includeFontPadding = false
                isSingleLine = true
                // Names wider than 280 dp are cut with an ellipsis.
                maxWidth = dp(280)
                ellipsize = TextUtils.TruncateAt.END
                text = option.optionName
                textSize = onboardingBubbleTitleSp()
                // 优先采用 nameColor，缺失或解析失败时回落默认主色。
                val customNameColor = option.optionNameColor
                    .takeIf { it.isNotEmpty() }
                    ?.let { runCatching { Color.parseColor(it) }.getOrNull() }
                setTextColor(
                    customNameColor
                        ?: ContextCompat.getColor(context, R.color.work_action_primary),
                )
            },
        )
        // Margins subtract both blurs from the gap: at density 3, an 8 dp gap and 8 dp blur give
        // 24 − 48 = −24 px; the negative bottom margin cancels the shadow pad.
        return wrapOnboardingPill(
            content = tab,
            heightPx = onboardingCategoryBubbleHeightPx(),
            marginEndPx = onboardingCategoryBubbleGapPx() - 2 * shadowBlurPx,
            marginBottomPx = -onboardingPillShadowBottomPadPx(),
        ).apply {
            contentDescription = option.optionName
            setOnClickListener {
                onOnboardingOptionClick(option)
            }
        }
    }
    /**
     * Home page of the work module. Hands task submission off to the chat page once the
     * user taps send or selects an onboarding sample.
     */

    internal fun currentLocalHomePreview(): AgentVO? {
        // The preview counts only if it came from local defaults, is in the current scope and the
        // session is anonymous.
        val preview = previewHomeAgent
        return preview?.takeIf {
            previewHomeAgentIsLocalDefault &&
                previewHomeAgentScope == homePreviewScope() &&
                AccioWorkRuntime.instance.sessionStateFlow.value.isAnonymous
        }
    }
    private fun deferCarouselRenderIfNeeded(): Boolean {
        // Renders run normally unless the carousel is scrolling and not committing a selection.
        if (!::agentCarousel.isInitialized || !agentCarousel.isScrolling || agentCarousel.isCommittingSelection) {
            return false
        }
        // A scope change mid-scroll cancels the scroll and the preview so the render shows current
        // data.
        if (carouselRenderScope != carouselScope()) {
            agentCarousel.cancelScroll()
            finishCarouselContentPreview()
            return false
        }
        // Otherwise the render is skipped and marked deferred.
        deferredCarouselRender = true
        return true
    }
    private fun dismissDailyCreditsBanner(reason: String) {
        // Dismissal blocks the banner for the process session and drops pending content.
        isDailyCreditsBannerDismissedInSession = true
        pendingDailyCreditsPanel = null
        pendingPromotionNotice = null
        hideDailyCreditsBanner(reason = reason)
    }
    internal fun dismissEnvironmentSensitivePanels() {
        // Closes the skill, plugin and model panels whose content depends on the environment.
        if (::skillPanelController.isInitialized) {
            skillPanelController.dismiss()
        }
        if (::pluginPanelController.isInitialized) {
            pluginPanelController.dismiss()
        }
        if (::modelPanelController.isInitialized) {
            modelPanelController.dismiss()
        }
    }
    private fun dismissSkillPanelIfShowing() {
        if (::skillPanelController.isInitialized && skillPanelController.isPopupShowing()) {
            skillPanelController.dismiss()
        }
    }
    private fun dispatchAccountReady(accountId: String?) {
        // A blank id does nothing.
        val resolvedId = accountId.orEmpty()
        if (!resolvedId.isBlank()) {
            val token = AccioWorkRuntime.authToken
            // Posted and checked again, so login continues only if this account is still signed in
            // and the runtime still holds the captured token.
            view?.post {
                val member = MemberInterface.getInstance()
                if (isAdded && view != null && member.isLoggedIn() && member.getAliId() == resolvedId &&
                    AccioWorkRuntime.containsToken(token)
                ) {
                    prepareAccountAndResumeLoginSession(resolvedId)
                }
            }
        }
    }
    /**
     * Rounds down: 16 dp at density 2.625 is 42 px.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
    private fun endCarouselContentPreview() {
        // Shows the root on the next pre-draw, unless another preview started or the view changed
        // in between.
        val rootView = view ?: return
        val generation = carouselPreviewGeneration
        OneShotPreDrawListener.add(rootView) {
            if (!isAdded || view !== rootView) return@add
            if (generation != carouselPreviewGeneration) return@add
            rootView.visibility = View.VISIBLE
        }
        rootView.invalidate()
    }
    private fun ensureVoiceController(): ComposeVoiceController =
        voiceController ?: ComposeVoiceController(composeBar, requireActivity()).also { controller ->
            controller.callback = { visible ->
                isHomeVoiceInputVisible = visible
                if (isAdded && view != null && ::assistantHero.isInitialized) {
                    updateOnboardingVisibility()
                }
            }
            voiceController = controller
        }
    private fun failPendingTask(question: String, code: String, stage: String = "precheck") {
        // Marks the registered pending task for this question and agent as failed with the code
        // and stage; no registered task means nothing happens.
        val pendingTask = PendingTaskRegistry.instance.find(
            question,
            viewModel.agentKey(selectedAgent?.id),
        )
        if (pendingTask != null) {
            TaskFailureTracker.instance.markFailed(pendingTask.taskId, code, stage)
        }
    }
    private fun createOnboardingQueryText(sample: OnboardingSample): TextView {
        return TextView(requireContext()).apply {
            includeFontPadding = false
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            text = sample.resolveDisplayText()
            textSize = 14f
            setTextColor(ContextCompat.getColor(context, R.color.accio_on_secondary))
        }
    }
    private fun createOnboardingQueryRow(
        sample: OnboardingSample,
        recommended: Boolean = false,
        onClick: () -> Unit,
    ): LinearLayout {
        // Recommended rows are 36 dp with no start padding and wrap the text in a clipping
        // FrameLayout at index 1, as animateRecommendedQueryRow expects; category rows are 43 dp
        // with the text placed directly.
        return (if (recommended) RecommendedQueryRow(requireContext()) else LinearLayout(requireContext())).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(if (recommended) 36 else 43),
            )
            gravity = Gravity.CENTER_VERTICAL
            orientation = LinearLayout.HORIZONTAL
            setPaddingRelative(if (recommended) 0 else dp(12), 0, dp(12), 0)
            isClickable = true
            isFocusable = true
            background = ContextCompat.getDrawable(context, R.drawable.bg_work_category_query_row)
            contentDescription = sample.resolveDisplayText()
            addView(
                ImageView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(dp(16), dp(16)).apply {
                        marginEnd = dp(8)
                    }
                    setImageResource(R.drawable.ic_onboarding_fill_arrow)
                    imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.accio_on_secondary))
                },
            )
            val queryText = createOnboardingQueryText(sample)
            if (recommended) {
                addView(
                    FrameLayout(context).apply {
                        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                        clipChildren = true
                        clipToPadding = true
                        queryText.layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER_VERTICAL,
                        )
                        addView(queryText)
                    },
                )
            } else {
                queryText.layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f,
                )
                addView(queryText)
            }
            setOnClickListener { onClick() }
        }
    }
    private fun createOnboardingTab(category: OnboardingCategory, index: Int, last: Boolean): ShadowContainer {
        val context = requireContext()
        val shadowBlurPx = onboardingPillShadowBlurPx()
        // Category pills: the last one has no end margin, and a negative top margin offsets the
        // shadow pad.
        return wrapOnboardingPill(
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                orientation = LinearLayout.HORIZONTAL
                val padding = onboardingCategoryBubblePaddingPx()
                setPadding(padding, 0, padding, 0)
                if (!category.categoryIcon.isBlank()) {
                    addView(
                        LoadableImageView(context).apply {
                            layoutParams = LinearLayout.LayoutParams(dp(16), dp(16)).apply {
                                marginEnd = dp(4)
                            }
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            imageTintList = ColorStateList.valueOf(
                                ContextCompat.getColor(context, R.color.work_action_primary),
                            )
                            load(category.categoryIcon)
                        },
                    )
                }
                addView(
                    TextView(context).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        )
                        gravity = Gravity.CENTER
                        includeFontPadding = false
                        isSingleLine = true
                        maxWidth = dp(280)
                        ellipsize = TextUtils.TruncateAt.END
                        text = category.categoryName
                        textSize = onboardingBubbleTitleSp()
                        setTextColor(ContextCompat.getColor(context, R.color.work_action_primary))
                    },
                )
            },
            heightPx = onboardingCategoryBubbleHeightPx(),
            marginEndPx = if (last) {
                0
            } else {
                onboardingCategoryBubbleGapPx() - shadowBlurPx * 2
            },
            marginTopPx = -onboardingPillShadowBottomPadPx(),
        ).apply {
            contentDescription = category.categoryName
            setOnClickListener { onOnboardingCategoryClick(category, index) }
        }
    }
    private fun dispatchChat(event: ChatLaunch.OpenChat) {
        // Records the dispatch for entry analytics before anything else.
        homeEntryAnalytics.recordChatDispatch()

        val fromOnboarding = event.onboardingReferenceId != null
        // Onboarding launches keep the pending reference through the next pause.
        preserveOnboardingAskStartForChatHandoff = fromOnboarding
        // Attachments are stashed and only a token goes in the URI; null means nothing is passed.
        val attachmentToken = AttachmentStash.stash(event.attachments)
        // Referenced plugins come from the event, else from the selected agent.
        val referencedPluginIds = event.homeReferencedPluginIds ?: viewModel.selectedAgentPluginIds()
        // Builds the chat route; optional values are appended only when present, for example
        // agentId only when non-blank.
        val routeUri = Uri.Builder()
            .scheme("enalibaba")
            .authority("aiChat")
            .appendQueryParameter("chatLaunchId", event.chatLaunchId)
            .appendQueryParameter("question", event.question)
            .appendQueryParameter("title", getString(R.string.work_new_task))
            .appendQueryParameter("deviceName", event.deviceName)
            .appendQueryParameter("sessionModel", event.model.id)
            .appendQueryParameter("sessionModelDisplayName", event.model.name)
            .appendEntrySource(event.linkType)
            .apply {
                event.onboardingReferenceId?.let { appendQueryParameter("onboardingReferenceId", it) }
                event.explicitPluginBindingId?.let {
                    appendQueryParameter("explicitPluginBindingId", it)
                }
                if (attachmentToken != null) appendQueryParameter("attachmentToken", attachmentToken)
                if (!event.agentId.isNullOrBlank()) appendQueryParameter("agentId", event.agentId)
                event.connectorSelection?.let { appendQueryParameter("connectorSelection", it.toJson().toJSONString()) }
                event.connectorDraftHandoff?.let {
                    appendQueryParameter("connectorDraftHandoff", it)
                }
                // Attributed launches do not carry referenced plugins.
                if (referencedPluginIds.isNotEmpty() && event.attributedAgentType == null) {
                    appendQueryParameter(
                        "referencedPluginIds",
                        referencedPluginIds.joinToString(","),
                    )
                }
                // Attributed launches carry account, space, install id and an optional space
                // epoch.
                event.attributedAgentType?.let { agentType ->
                    appendQueryParameter("attributedAgentType", agentType)
                    appendQueryParameter("attributedAccountId", event.attributedAccountId)
                    appendQueryParameter("attributedSpaceKey", event.attributedSpaceKey)
                    appendQueryParameter("attributedInstallId", event.attributedInstallId)
                    event.attributedSpaceEpoch?.let { appendQueryParameter("attributedSpaceEpoch", it.toString()) }
                }
                event.conversationOptionId?.takeIf { it.isNotBlank() }?.let {
                    appendQueryParameter("conversationOptionId", it)
                }
            }
            .appendAgentSnapshot(event.agent)
            .build()
        // Attributed launches keep the composer's attachments; other launches clear them since
        // they went with the chat.
        if (event.attributedAgentType == null) pendingAttachments.clear()

        // Abandons onboarding state so late plugin or skill callbacks do nothing.
        onboardingGeneration++
        pendingOnboardingReference = null
        releaseOnboardingOwnedPlugin()
        clearOnboardingCategory()
        // Suppression covers only the clear, and finally resets it even if clear throws.
        suppressOnboardingAskStartTextInvalidation = fromOnboarding
        try {
            composeBar.clear()
        } finally {
            suppressOnboardingAskStartTextInvalidation = false
        }
        val diagnostics = ChatPageDiagnostics
        diagnostics.reportHomeStage(event.chatLaunchId, "home_input_cleared")
        composeBar.clearInputFocusAndHideKeyboard()
        diagnostics.reportHomeStage(
            event.chatLaunchId,
            "home_route_dispatch",
            mapOf(
                "uriLength" to routeUri.toString().length.toString(),
                "hostResumed" to isResumed.toString(),
                "hostFinishing" to requireActivity().isFinishing.toString(),
            ),
        )
        // Attributed launches start the chat activity directly with custom animations; others go
        // through the router.
        if (event.animateAttributedEntry) {
            startActivity(
                Intent(requireActivity(), AIChatActivity::class.java).apply {
                    data = routeUri
                },
                ActivityOptions.makeCustomAnimation(
                    requireActivity(),
                    R.anim.attributed_chat_enter,
                    R.anim.attributed_home_exit,
                ).toBundle(),
            )
        } else {
            RouteConfig.getInstance().getRouteApi().jumpPage(requireActivity(), routeUri.toString())
        }
        diagnostics.reportHomeStage(event.chatLaunchId, "home_route_returned")
    }
    internal fun displayedPluginIds(): List<String> {
        // The selected agent's draft ids, else the preview ids.
        val selectedId = homeAgentPresentation().selectedId
        return if (selectedId != null) {
            viewModel.pluginIds(selectedId) ?: previewQueryPluginIds.toList()
        } else {
            previewQueryPluginIds.toList()
        }
    }
    /**
     * Never null: falls back to a local accio agent.
     */
    private fun displayedHomeAgent(): AgentVO = homeAgentPresentation().selected ?: localAccioAgent()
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

    private val recommendedQueries: List<Sample>
        get() = recommendationCategories.flatMap { it.samples }
    /**
     * These three read and write view model fields, so they survive view recreation.
     */
    internal val homePromotionShownThisVisit: Boolean
        get() = viewModel.restoreDone
    internal val homePromotionVisitActive: Boolean
        get() = viewModel.refreshPending
    private val pendingAttributedHomeSelection: AgentHomeSelector.AttributedHomeSelection?
        get() = viewModel.pendingSelection
    internal fun finishCarouselContentPreview() {
        // Bumping the generation stops pending pre-draw callbacks of this preview.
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
        reference: PendingOnboardingReference,
        skillResolved: Boolean,
    ) {
        // Stale references do nothing.
        if (reference.generation != onboardingGeneration) return
        pendingOnboardingReference = null
        // pluginResolved is true when no plugin was requested or one resolved; resolveCostTime is
        // the milliseconds since the sample was applied.
        val dimensions = mutableMapOf(
            "onboardingId" to reference.onboardingId,
            "position" to reference.position.toString(),
            "source" to reference.source,
            "category" to reference.category,
            "categoryPosition" to reference.categoryPosition.toString(),
            "queryPosition" to reference.queryPosition.toString(),
            "samplePosition" to reference.samplePosition.toString(),
            "agentId" to reference.agentId,
            "agentType" to reference.agentType,
            "rcLinkType" to reference.linkType.name,
            "pluginResolved" to
                (!reference.pluginRequested || reference.resolvedPlugin != null)
                    .toString(),
            "skillResolved" to skillResolved.toString(),
            "resolveCostTime" to
                (SystemClock.elapsedRealtime() - reference.startedAt).toString(),
        )
        reference.configuredPluginId?.let { dimensions["pluginId"] = it }
        reference.skillId?.let { dimensions["skillId"] = it }
        // A resolution error adds the error fields and switches the event to the failure name.
        reference.resolutionErrorCode?.let { errorCode ->
            dimensions["errorCode"] = errorCode
            dimensions["errorType"] = "schema"
            dimensions["errorMsg"] = errorCode
            dimensions["errorStage"] = "onboarding_resolve"
        }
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
        // Guests have no provider, and a provider counts only while it is unbound.
        if (!isLoggedIn()) return null
        val provider = ConnectorBindingPolicy.resolveProvider(onboardingAgent()) ?: return null
        return provider.takeIf { connectorBindingController?.isProviderUnbound(it) == true }
    }
    /**
     * Factory that creates fresh fragments; its prepare does nothing.
     */
    class Factory {
        companion object {
            @JvmStatic
            fun prepare() {
            }
        }

        fun newInstance(): AccioWorkFragment {
            return AccioWorkFragment()
        }
    }
    private fun handleLoginSessionReady(
        sessionToken: WorkLifecycleToken = AccioWorkRuntime.authToken,
    ) {
        // Ignored if the runtime no longer holds the token or is not initialized.
        if (!AccioWorkRuntime.containsToken(sessionToken) ||
            !AccioWorkRuntime.initialized
        ) {
            return
        }
        // Needs a non-blank account id from the current session.
        val accountId = if (SessionHolder.current().accountId != null) {
            SessionHolder.current().accountId?.takeUnless { it.isBlank() }
        } else {
            null
        } ?: return
        // Account preparation runs again when the token's account differs or the home was prepared
        // for another account; the steps below run every time.
        if (sessionToken.accountIdOrNull != accountId || homePreparedAccountId != accountId) {
            onAccountLogin(accountId)
        }
        // Space selection and attribution run on every call.
        presentLoginSpaceSelectionIfNeeded()
        view?.post { applyAttributionAgentDecisionIfReady() }
    }
    private fun handleMobileBindLoginStateChangedIfReady() {
        // With the feature off there is no gate; when logged out the gate state resets.
        if (!MobileBindFeature.isEnabled(context)) return
        if (!isLoggedIn()) {
            resetMobileBindGate()
            return
        }
        // Checks only with a view, a resumed lifecycle and an account not yet passed.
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
        // Ignored while a bind sheet is already showing.
        if (sheet?.isShowing() == true) {
            return
        }
        // Drops the account's passed state and invalidates the banner request, hiding the banner
        // before rechecking.
        mobileBindGateState =
            mobileBindGateState.removeAccountId(mobileBindAccountId())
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
        // The field is cleared before dismissal; sign-out, logout handling and the sign-in page
        // follow.
        mobileBindSheet = null
        sheet?.dismiss()
        MemberInterface.getInstance().signOut(activity)
        onAccountLogout(mobileBindAccountId().takeUnless { it.isBlank() })
        openWorkHomeSignIn("mobile_bind_back")
    }
    private fun hasSessionForSubmit(): Boolean {
        // Either the member SDK's login or the session holder's account counts.
        return MemberInterface.getInstance().isLoggedIn() || isLoggedIn()
    }
    private fun hideDailyCreditsBanner(
        clearDisplayedPanel: Boolean = true,
        reason: String = "content_unavailable",
        animated: Boolean = false,
    ) {
        // Auto-dismiss and pending appearance stop first, even if the banner was never
        // initialized.
        cancelDailyCreditsBannerAutoDismiss()
        isDailyCreditsBannerAppearancePending = false
        if (!::dailyCreditsBanner.isInitialized) return
        // An animated hide during a running dismissal is left to finish.
        if (isDailyCreditsBannerDismissing && animated) return
        val banner = dailyCreditsBanner

        val wasVisible = banner.visibility == View.VISIBLE
        val panel = displayedDailyCreditsPanel
        // Disappearance is tracked only for a visible credits panel.
        if (wasVisible && panel != null) {
            trackDailyCreditsDisappear(panel, reason)
        }
        // Passing false keeps the content so a later request shows it again without a new fetch.
        if (clearDisplayedPanel) {
            displayedDailyCreditsPanel = null
            displayedPromotionNotice = null
        }
        // Animation needs a visible, non-transparent banner on a visible home with motion enabled;
        // otherwise the banner hides at once.
        if (animated && wasVisible && banner.alpha > 0.01f && isDailyCreditsHomeVisible() && agentMotionEnabled()) {
            animateDailyCreditsBannerDisappearance()
            return
        }
        completeDailyCreditsBannerHiding()
    }
    private fun homeAgentPresentation(): AgentHomeSelector.HomeDisplay {
        // A preview from another scope is dropped before use.
        if (previewHomeAgentScope != homePreviewScope()) {
            previewHomeAgent = null
        }
        val onboardingAgent = onboardingAgent()

        // Guests see no account agents; a resolved onboarding agent missing from the list is put
        // first.
        var apiAgents = if (isLoggedIn()) viewModel.visibleAgents() else emptyList()
        if (onboardingAgent != null && apiAgents.none { it.id == onboardingAgent.id }) {
            apiAgents = listOf(onboardingAgent) + apiAgents
        }

        // Sorted by home config with the preview or onboarding agent as selected.
        val apiAgentsAfterHomeConfig = viewModel.sortHomeAgents(
            agents = apiAgents,
            selectedId = previewHomeAgent?.id ?: onboardingAgent?.id,
        )

        // Local fallbacks: three for guests, five when logged in.
        val localAgents = localHomeAgentFallbacks(isLoggedIn())
        // resolveDisplay chooses between catalog and defaults using the preferred and preview ids
        // and whether the catalog is a complete snapshot.
        val default = AgentHomeSelector.resolveDisplay(
            catalog = apiAgentsAfterHomeConfig,
            defaults = localAgents,
            preferredId = onboardingAgent?.id,
            previewId = previewHomeAgent?.id,
            localPreview = currentLocalHomePreview(),
            complete = viewModel.catalogState.value.isCompleteSnapshot,
        )
        // Local defaults are returned as they are; catalog results are sorted again around the
        // final selection.
        if (default.usesLocalDefaults) {
            return default
        }
        return default.copy(
            agents = viewModel.sortHomeAgents(
                agents = default.agents,
                selectedId = default.selected?.id,
            ),
        )
    }
    private fun homePreviewScope(): String {
        // Account key and home scope joined by "|"; a change drops the preview.
        return "${SessionHolder.current().accountKey.orEmpty()}|${viewModel.homeScopeKey()}"
    }
    // Only an agent that is still in the loaded agent list counts as the selected one.
    internal fun homeTaskBlockReason(config: ChatConfig): String? {
        val environment = RequestEnvironment.current()
        // An agent missing from the loaded list counts as none.
        val agent = selectedAgent?.takeIf { selected ->
            viewModel.agents.value.any { it.id == selected.id }
        }
        // The blacklist is checked with environment key, variant, agent type and whether the agent
        // is accio or present.
        return config.blacklist.findBlockReason(
            environment.environmentKey(),
            environment.environmentVariant(),
            agent?.agentType,
            agent != null && AgentHomeSelector.isAccioAgent(agent),
            agent != null,
        )
    }
    private fun initBackground(rootView: View) {
        // Dark mode gets a solid surface; light mode a three-color vertical gradient.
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
        // Starts hidden; requestDailyCreditsBannerIfNeeded shows it later.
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
        // Clicks route to handlers that track and check login.
        topEnvironment.setOnClickListener { onEnvironmentClick(it) }
        signInButton = rootView.findViewById<Button>(R.id.btn_sign_in).apply {
            typeface = FontManager.getSemiBoldTypeface()
            setOnClickListener { onHeaderSignInClick(it) }
        }
        creditButtonContainer = rootView.findViewById<View>(R.id.work_credit_button_container).apply {
            setOnClickListener { onCreditClick(it) }
            creditText = findViewById<TextView>(R.id.tv_work_home_credit).apply {
                typeface = FontManager.getMediumTypeface()
            }
        }
        freeUserButtonContainer = rootView.findViewById<View>(R.id.freeuser_button_container).apply {
            setOnClickListener { onUpgradeClick(it) }
            freeUserUpgradeText = findViewById<TextView>(R.id.tv_work_home_free_user_upgrade_text).apply {
                typeface = FontManager.getSemiBoldTypeface()
            }
            freeUserUpgradeIcon = findViewById(R.id.iv_work_home_free_user_upgrade_icon)
        }
        // The header starts hidden until a state is resolved.
        renderHeaderButton(HomeGuideState.Hidden)
    }

    private fun onEnvironmentClick(v: View) {
        // Tracked before the login check, so guest clicks are reported too.
        Analytics.track(
            ":::accio_input.environment_clk",
            2101,
            mapOf(
                "entrySource" to "home",
                "isLoggedIn" to isLoggedIn().toString(),
                "rcLinkType" to viewModel.linkType.value.name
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
        MemberInterface.getInstance().openCurrentPlan(attached, "work_home_header")
        UtTrackManager.trackClick(":::accio_page.credit_clk")
    }
    private fun onUpgradeClick(view: View) {
        val activity = activity ?: return
        val promo = promotionTopRight
        // An active promotion routes to its URL with campaign tracking; otherwise the upgrade page
        // opens.
        if (promo != null) {
            UtTrackManager.trackClick(
                ":::accio_page.upgrade_clk",
                mapOf("campaignId" to promo.campaignId.orEmpty(), "promo" to "1")
            )
            RouteConfig.instance().router().jumpPage(activity, promo.actionUrl)
            return
        }
        UpgradeNavigator.open(activity)
        UtTrackManager.trackClick(":::accio_page.upgrade_clk")
    }
    private fun initKeyboardVisibilityTracking(root: View, assistantHero: View) {
        // Old listeners are removed first so rebinding never stacks them.
        removeKeyboardVisibilityTracking()
        val window = requireActivity().window
        val decor = window.decorView
        // The keyboard counts as shown once it covers more than this share of the window.
        val ratioThreshold = 0.15f

        val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val visibleFrame = Rect()
            decor.getWindowVisibleDisplayFrame(visibleFrame)
            // Example: decor height 2400 and visible bottom 1500 give 900 px, above the 360 px
            // threshold, so the keyboard counts as shown.
            val keyboardHeight = decor.height - visibleFrame.bottom
            val threshold = (decor.height * ratioThreshold).toInt()
            val isVisible = decor.hasWindowFocus() && keyboardHeight > threshold
            // Only a change re-renders.
            if (isVisible == imeVisibleFromVisibleFrame) return@OnGlobalLayoutListener
            imeVisibleFromVisibleFrame = isVisible
            updateAssistantHeroVisibility(assistantHero)
        }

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
        // Blank ids do nothing.
        val agentId = agent.id.orEmpty().takeIf { it.isNotBlank() } ?: return
        viewModel.initializePluginDraft(agentId)
    }
    private fun isDailyCreditsHomeSurfaceActive(): Boolean {
        val activity = activity ?: return false
        val root = view ?: return false
        // Active means attached, shown, resumed, visible and not covered by the sidebar; focus is
        // checked separately.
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
        // Requires window focus plus either keyboard signal.
        return activity.hasWindowFocus() && (imeVisibleFromInsets || imeVisibleFromVisibleFrame)
    }
    private fun isHomePreparedForResume(): Boolean {
        return isLoggedIn() && homePreparedAccountId != null
    }
    internal fun isHomeTaskLoginFlowComplete(): Boolean {
        val accountId = mobileBindAccountId()
        // Complete means logged in with no pending login, space selection handled for this
        // account, bind gate passed where binding applies, and a runtime session that is ready,
        // not switching and not blocked.
        if (!isLoggedIn() || accountId.isBlank() || AccioWorkServices.accountSession.hasPendingLogin(accountId)) return false
        if (homeSpaceSelectionPending || homeSpacePresentationAccountId != accountId) return false
        if (MobileBindRegionChecker.canBind(context)) {
            if (!mobileBindGateState.isPassedAccountId(accountId)) return false
            if (mobileBindSheet?.isShowing() == true || pendingMobileBindAccountId != null) return false
        }
        val appState = AccioWorkRuntime.sessionStateFlow.value
        return appState.accountId == accountId &&
                appState.isReady &&
                !appState.isSwitching &&
                !appState.isBlocked
    }
    private fun isInsideHeroSwipeArea(x: Float, y: Float): Boolean {
        val root = view ?: return false
        // Swipes start only in the visible hero without a keyboard, not over a visible banner or
        // the option entry, and above the bottom of the agent card block.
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
    /**
     * Logged in means the session holder has a non-blank account id.
     */
    internal fun isLoggedIn(): Boolean = !SessionHolder.current().accountId.isNullOrBlank()
    private fun isShowingCategoryQueryList(): Boolean {
        // The category list shows for a valid selected index that is not dismissed, without voice.
        val categoryIndex = selectedOnboardingCategoryIndex ?: return false
        return onboardingCategories.getOrNull(categoryIndex) != null &&
                !isCategoryQueryListDismissed &&
                !isHomeVoiceInputVisible
    }
    // Reads the switch reflectively; any failure counts as enabled.
    private fun isSubscriptionEnabled(): Boolean {
        return try {
            // Reads the config with default "true"; only the exact string "true" enables, and any
            // failure counts as enabled.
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
        // Stops retries, forgets the visibility account so the next visit requests again, and
        // hides the banner.
        cancelDailyCreditsBannerReadinessRetry()
        dailyCreditsVisibilityAccountId = null
        hideDailyCreditsBanner(reason = "page_leave")
    }
    private fun localAccioAgent(): AgentVO {
        // Placeholder agent whose id and type are both "accio".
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
    private fun localHomeAgentFallbacks(loggedIn: Boolean): List<AgentVO> {
        // Three fallbacks for everyone, plus two after login.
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
    private fun ComposeExtraAction.loginScene(): String {
        return when (this) {
            ComposeExtraAction.ENVIRONMENT -> "environment"
            ComposeExtraAction.PROJECT -> "project"
            ComposeExtraAction.PERMISSION_MODE -> "permission_mode"
            ComposeExtraAction.CONNECTION_RETRY -> "connection_retry"
        }
    }
    private fun markAttributionUserIntervention() {
        // Bumping the home generation blocks link-flow decisions first seen before now, and any
        // pending attributed selection is dropped.
        viewModel.homeGeneration += 1L
        setPendingAttributedHomeSelection(null)
        val accountId = SessionHolder.current().accountId
        val spaceKey = confirmedAttributionSpaceKey(accountId)
        // Attribution decisions are VPS-only, and every check reads the "vps" home key.
        attributionDecisionStore.markIntervention(accountId, "vps", spaceKey)
        // Without a confirmed space, the whole VPS scope is blocked.
        if (spaceKey == null) attributionDecisionStore.blockScope(accountId, "vps")
    }
    private fun maybeRetryPendingResume() {
        // Retries only while a submit waits, a session exists and the home is not yet prepared; 40
        // tries of 250 ms give 10 s.
        if (pendingSubmit == null || !hasSessionForSubmit() || isHomePreparedForResume()) return
        if (pendingResumeRetryCount >= 40) return
        pendingResumeRetryCount += 1
        view?.postDelayed({
            resumePendingSubmitIfReady()
            maybeRetryPendingResume()
        }, 250L)
    }
    private fun mobileBindAccountId(): String = SessionHolder.current().accountId ?: ""
    internal fun mobileBindMessage(presentation: MobileBindPresentationMessage): String = when (presentation) {
        is MobileBindPresentationMessage.Raw -> presentation.value
        is MobileBindPresentationMessage.Resource -> getString(presentation.resId)
    }
    private fun nextEligibleAttributionDecision(
        accountId: String?,
        spaceKey: String?,
    ): WorkAttributionStore.Decision? {
        // Asks the store for the next decision, skipping ids already checked, until one matches
        // scope and is not blocked, or none remain.
        var visibleConsumptionIds = emptySet<String>()
        while (true) {
            val decision = attributionDecisionStore.pickNextDecision(visibleConsumptionIds) ?: return null
            val scopeMatches = (decision.accountId == null || decision.accountId == accountId) &&
                    (decision.spaceKey == null || decision.spaceKey == spaceKey)
            // Link-flow decisions are blocked once the home generation moved past the one recorded
            // for them; others are blocked by any intervention or blocked scope.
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
            // Each flow below is collected on the view lifecycle scope and stops when the view is
            // destroyed.
            viewModel.catalogState.collect(AgentCatalogCollector(this@AccioWorkFragment))
        }
    }

    private fun observeAppSpaceSubscription() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Space context emissions are de-duplicated before collecting.
            AppSpaceContextMappingFlow(AppSpaceManager.state)
                .distinctUntilChanged()
                .collect(AppSpaceStateCollector(this@AccioWorkFragment))
        }
        // A ready VPS account with no space chosen yet gets the login space selection.
        viewLifecycleOwner.lifecycleScope.launch {
            // Repeated equal combinations are collected once.
            combine(AppSpaceManager.state, viewModel.linkType, AppSpaceSubscriptionKeyFilter())
                .distinctUntilChanged()
                .collect(AppSpaceLoginCollector(this@AccioWorkFragment))
        }
    }
    private fun observeAttributionAgentDecision() {
        viewLifecycleOwner.lifecycleScope.launch {
            // One pass runs before the first event so decisions already stored are handled.
            applyAttributionAgentDecisionIfReady()
            AttributionAgentDecisionNotifier.decisionEvents().collect {
                applyAttributionAgentDecisionIfReady()
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.attributedSelection.filterNotNull().collect(PendingSelectionCollector(this@AccioWorkFragment))
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.readiness.collect(LinkReadinessCollector(this@AccioWorkFragment))
        }
        viewLifecycleOwner.lifecycleScope.launch {
            AppSpaceManager.state.collect(AttributionDecisionCollector(this@AccioWorkFragment))
        }
    }
    private fun observeConversationOptionsLanguageRefresh() {
        viewLifecycleOwner.lifecycleScope.launch {
            LanguageRefreshNotifier.refreshEvents().map { }.collect(LanguageRefreshCollector(this@AccioWorkFragment))
        }
    }
    private fun observeExhibitionSrc() {
        viewLifecycleOwner.lifecycleScope.launch {
            ExhibitionSrcNotifier.srcEvents().map { }.collect(ExhibitionSrcCollector(this@AccioWorkFragment))
        }
        startPendingExhibitionSrcRetry()
    }
    private fun observeHomeEvents() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.events.collect(HomeEventCollector(this@AccioWorkFragment))
        }
    }

    private fun observeHomePromotions() {
        // Task fatigue is kept in its own preferences file.
        val fatigue = HomeTaskFatigueGate(
            requireContext().getSharedPreferences(
                "accio_home_task_fatigue",
                Context.MODE_PRIVATE,
            ),
        )
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.promotionSnapshot.collect(homePromotionCollector)
        }
        viewLifecycleOwner.lifecycleScope.launch {
            combine(
                AppSpaceManager.state,
                viewModel.linkType,
                AccioWorkRuntime.statusFlow,
                HomeTaskSessionProvider(this@AccioWorkFragment)::invoke,
            ).collect(homeTaskScopeCollector)
        }
        // A local job shared by the observer lambda across resumes.
        var resumePromotionRefreshJob: Job? = null
        // Each resume restarts the promotion refresh; a pause stops it and resets the entry exposure.
        viewLifecycleOwner.lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_PAUSE) {
                    resumePromotionRefreshJob?.cancel()
                    homeEntryAnalytics.reportEntryExposure(
                        view = null,
                        allowed = false,
                    )
                }
                // Only resume starts the render loop, replacing any earlier one.
                if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
                resumePromotionRefreshJob?.cancel()
                resumePromotionRefreshJob = viewLifecycleOwner.lifecycleScope.launch {
                    HomePromotionRenderLoop(this@AccioWorkFragment, fatigue)()
                }
            },
        )
    }
    private fun observeMobileBindRequirement() {
        viewLifecycleOwner.lifecycleScope.launch {
            mobileBindCheck()
        }
    }
    private fun observeOnboarding() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.onboardingPlan.collect(onboardingConfigCollector)
        }
    }
    private fun observePcRegionMismatch() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.runtimeEvents.collect(pcRegionMismatchCollector)
        }
    }
    private fun observePcSpaceMismatch() {
        viewLifecycleOwner.lifecycleScope.launch {
            AccioWorkRuntime.getSnapshotEvents().collect(pcSpaceMismatchCollector)
        }
    }
    private fun observePlugins() {
        viewLifecycleOwner.lifecycleScope.launch {
            // The plugin catalog paired with the set of referenced ids.
            combine(viewModel.pluginCatalog, viewModel.observeHomeReferencedPluginIds()) { plugin, pluginSkillIds ->
                plugin to pluginSkillIds.toSet()
            }.collect(pluginsCollector)
        }
    }
    private fun observeSelectedLinkType() {
        viewLifecycleOwner.lifecycleScope.launch {
            // The last link type seen starts unset, so the first emission never counts as a switch.
            val lastType = Ref.ObjectRef<RcLinkType?>()
            combine(
                viewModel.linkType,
                viewModel.pcDevice,
                AccioWorkRuntime.statusFlow,
                viewModel.bypassSandboxFlow,
                viewModel.readiness,
                ::combineLinkType,
            ).distinctUntilChanged().collect(LinkTypeCollector(lastType, this@AccioWorkFragment))
        }
    }
    private fun observeSelectedModel() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.selectedModel.collect(selectedModelCollector)
        }
    }
    private fun observeSkills() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.skills.collect(skillsCollector)
        }
    }

    private fun applyAttributionAfterLogin(fragment: AccioWorkFragment) {
        fragment.applyAttributionAgentDecisionIfReady()
    }
    private fun resumeAfterLogin(fragment: AccioWorkFragment) {
        // After login, a pending submit resumes and the banner request restarts.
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
        // On resume: pending bind sheet, bind recheck, space selection when binding is off, PC
        // mismatch, submit resume with a fresh retry budget, and the environment guide.
        fragment.presentPendingMobileBindIfNeeded()
        fragment.handleMobileBindLoginStateChangedIfReady()
        if (!MobileBindSupport.isEnabled(fragment.context)) {
            fragment.presentLoginSpaceSelectionIfNeeded()
        }
        fragment.showPcSpaceMismatchIfNeeded()
        fragment.pendingResumeRetryCount = 0
        fragment.resumePendingSubmitIfReady()
        fragment.maybeRetryPendingResume()
        fragment.updateEnvironmentGuide()
    }
    private fun renderOnboardingIfViewReady(fragment: AccioWorkFragment) {
        // Only with a view and initialized containers.
        if (fragment.view != null && fragment::recommendedQueryContainer.isInitialized) {
            fragment.renderOnboardingForCurrentAgent()
        }
    }
    private fun onBindStoreClicked(fragment: AccioWorkFragment, view: View) {
        // Needs an unbound provider; then tracks and starts authorization.
        val binding = fragment.firstBindingProvider() ?: return
        fragment.connectorBindingController?.trackEntryClick("bind_store", binding)
        fragment.connectorBindingController?.requestProviderAuthorization(binding)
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
                "rcLinkType" to fragment.viewModel.linkType.value.name,
            ),
        )
    }
    private fun onAgentSwitcherClicked(fragment: AccioWorkFragment, view: View) {
        fragment.openHomeAgentSwitcher()
    }
    private fun onCarouselPreviewChanged(view: View, fragment: AccioWorkFragment, speaking: Boolean) {
        // The switcher overlay is disabled while swiping; scroll start begins the preview and
        // scroll end ends it.
        view.isEnabled = !speaking
        if (speaking) {
            fragment.beginCarouselContentPreview()
        } else {
            fragment.endCarouselContentPreview()
        }
    }
    private fun isHeroSwipeTouch(fragment: AccioWorkFragment, x: Float, y: Float): Boolean {
        // Swipes start only with swipeable agents and inside the hero area.
        return fragment.agentCarousel.hasSwipeableAgents && fragment.isInsideHeroSwipeArea(x, y)
    }
    private fun onBlankAreaClicked(fragment: AccioWorkFragment, view: View) {
        // Only with the keyboard shown and no voice UI; the flag is cleared when the bar could not
        // hide the keyboard.
        if (!fragment.isHomeKeyboardVisible() || fragment.isHomeVoiceInputVisible) return
        fragment.pendingBlankTapFocusClear = true
        if (!fragment.composeBar.hideKeyboardKeepingInputFocus()) {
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
        // Remembers connector visibility so the next pass can tell it toggled.
        val visible = fragment.composeBar.isConnectorEntryVisible
        val changed = visible != connectorEntryVisible.element
        connectorEntryVisible.element = visible
        // Animates only on a toggle that moved the bar from a real previous position.
        if (changed && top != oldTop && oldBottom > oldTop && fragment.isResumed) {
            if (fragment.composeBar.isShown && !fragment.isHomeKeyboardVisible() &&
                !fragment.isHomeVoiceInputVisible && fragment.agentMotionEnabled()
            ) {
                // Example: old top 1500, translation 0 and new top 1400 give offset 100, so the
                // bar starts 100 px lower and slides to 0 over 240 ms.
                val offset = oldTop.toFloat() + fragment.composeBar.translationY - top
                for (target in listOf(fragment.composeBar, companionView)) {
                    target.animate().cancel()
                    target.translationY = offset
                    target.animate().translationY(0f).setDuration(240L)
                        .setInterpolator(PathInterpolator(0.42f, 0f, 0.58f, 1f)).start()
                }
            }
        }
    }
    private fun observeSpaceDidSwitch() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.workSpaceUpdates.collect(SpaceDidSwitchCollector(this@AccioWorkFragment))
        }
    }
    private fun onAppReturnedToForeground() {
        // Clears a stale checking mark only with binding enabled.
        if (!MobileBindSupport.isEnabled(context)) {
            return
        }
        // A check still marked in flight from before the app left is dropped, so it runs again.
        mobileBindGateState = mobileBindGateState.clearCheckingAccountId(
            mobileBindAccountId(),
        )
    }
    /** Each layout pass of the home re-places the environment guide (or pauses it when it may not show). */
    private fun onEnvironmentGuideLayout(fragment: AccioWorkFragment) {
        fragment.updateEnvironmentGuide()
    }
    /** The guide's exposure only counts while the window has focus. */
    private fun onEnvironmentGuideFocusChanged(fragment: AccioWorkFragment, hasFocus: Boolean) {
        if (hasFocus) fragment.updateEnvironmentGuide() else fragment.pauseEnvironmentGuide()
    }
    /** The daily credits request waits for window focus; gaining it starts a fresh request round. */
    private fun onDailyCreditsWindowFocusChanged(fragment: AccioWorkFragment, hasFocus: Boolean) {
        if (hasFocus && fragment.isDailyCreditsHomeSurfaceActive()) fragment.scheduleDailyCreditsBannerRequest()
    }
    /**
     * The category query viewport, the compose bar or the top bar moved or resized: the query list
     * is clipped again below the top bar. Passes that change no bounds are ignored.
     */
    private fun onCategoryQueryLayoutChanged(
        fragment: AccioWorkFragment,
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
        // Passes that change nothing are skipped.
        if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) return
        fragment.capCategoryQueryListHeight()
    }
    /** The space page opened for a login has closed: the home continues with the space now chosen. */
    private fun onHomeSpaceSelectionResult(fragment: AccioWorkFragment, result: ActivityResult) {
        // Clears the pending flag whatever the result.
        fragment.homeSpaceSelectionPending = false
        fragment.viewModel.onHomeReappeared()
    }
    /**
     * One tick of the pending mobile-bind poll: the sheet is presented once the home can show it;
     * otherwise the poll ticks again after 250 ms, and after 40 ticks the next round is scheduled.
     */
    private fun pollMobileBindPresent(fragment: AccioWorkFragment) {
        // No pending account means the poll stops.
        val accountId = fragment.pendingMobileBindAccountId ?: return
        if (fragment.canPresentMobileBind()) {
            fragment.pendingMobileBindAccountId = null
            fragment.presentMobileBindIfNeeded(accountId)
            return
        }
        fragment.mobileBindPresentTicks += 1
        // After 40 ticks the next round is scheduled, which stops after 3 rounds.
        if (fragment.mobileBindPresentTicks >= MOBILE_BIND_PRESENT_TICKS_PER_ROUND) {
            fragment.schedulePendingMobileBindPresent()
        } else {
            fragment.view?.postDelayed(fragment.mobileBindPresentPoll, 250L)
        }
    }
    private fun onEnvironmentGuideTimeout() {
        val shown = environmentGuide ?: return
        // Paused when the guide may not show.
        if (!canShowEnvironmentGuide() || !shown.isShown) {
            pauseEnvironmentGuide()
            return
        }
        // Completes once the stored exposure passed, else waits the remaining time.
        val delayMillis = environmentGuideExposure.remainingMs(SystemClock.uptimeMillis())
        if (delayMillis == 0L) {
            completeEnvironmentGuide()
        } else {
            shown.postDelayed(environmentGuideAutoDismiss, delayMillis)
        }
    }
    private fun onModeClicked() {
        // The mode needs an online PC.
        if (!viewModel.isPcOnline()) {
            DPLToast.showToastMessage(
                requireContext(),
                getString(R.string.work_permission_device_offline_toast),
            )
            return
        }
        // The sheet anchors to the mode button; offline and error messages appear as toasts.
        PermissionSheet.create(
            composeBar.modeButton(),
            viewModel.bypassSandboxFlow.value,
        ) { bypassSandbox ->
            viewModel.updateBypassSandbox(
                bypassSandbox,
                {
                    DPLToast.showToastMessage(
                        requireContext(),
                        getString(R.string.work_permission_device_offline_toast),
                    )
                },
                { message ->
                    DPLToast.showToastMessage(requireContext(), message)
                },
            )
        }
    }
    private fun onOnboardingCategoryClick(category: OnboardingCategory, categoryIndex: Int) {
        pendingBlankTapFocusClear = false
        // Ignores categories no longer in the list.
        if (!onboardingCategories.contains(category)) return
        UtTrackManager.trackClick(
            ":::accio_page.onboarding_bubble_clk",
            mapOf(
                "category" to category.categoryName,
                "position" to categoryIndex.toString(),
                "sampleCount" to category.samples.size.toString(),
                "agentId" to (selectedAgent?.id.orEmpty()),
                "agentType" to (selectedAgent?.agentType.orEmpty()),
                "rcLinkType" to viewModel.linkType.value.name,
            ),
        )
        // Selects the category, shows its prefix and hint in the bar, lists its queries and
        // focuses the input.
        selectedOnboardingCategoryIndex = categoryIndex
        inputFromCategoryQuery = false
        isCategoryQueryListDismissed = false
        val prefix = category.categoryName
        val suffix = category.hint
        composeBar.setHomeCategory(
            prefix,
            suffix,
        )
        renderCategoryQueries(category, categoryIndex)
        updateOnboardingVisibility()
        composeBar.requestFocusAndShowKeyboard()
        UtTrackManager.trackExposure(
            ":::accio_page.onboarding_panel_exp",
            mapOf(
                "category" to category.categoryName,
                "categoryPosition" to categoryIndex.toString(),
                "sampleCount" to displayedCategoryQueries.size.toString(),
                "samplePositionList" to samplePositionList(displayedCategoryQueries, category.samples),
                "agentId" to (selectedAgent?.id.orEmpty()),
                "agentType" to (selectedAgent?.agentType.orEmpty()),
                "rcLinkType" to viewModel.linkType.value.name,
            ),
        )
    }
    private fun onOnboardingOptionClick(option: OnboardingOption) {
        // Ignores options no longer listed.
        if (!onboardingOptions.contains(option)) return
        val actionLink = option.action
        UtTrackManager.trackClick(
            ":::accio_page.onboarding_option_clk",
            mapOf(
                "optionName" to option.optionName,
                "optionId" to option.optionIds.joinToString(","),
                "actionType" to actionLink.actionType,
                "selectedOptionId" to (selectedConversationOption?.id.orEmpty()),
                "agentId" to (selectedAgent?.id.orEmpty()),
                "agentType" to (selectedAgent?.agentType.orEmpty()),
            ),
        )
        when (actionLink.actionType) {
            "native_page" -> {
                // Native pages handle only the ticket URL; other actions go through the router.
                if (actionLink.actionUrl == "accio://eventpack/ticket") {
                    showEventpackTicketSheet("onboarding_option")
                }
            }

            else -> {
                activity?.let { RouteConfig.getInstance().getRouteApi().jumpPage(it, actionLink.actionUrl) }
            }
        }
    }
    private fun onboardingPillShadowBlurPx(): Int = dp(8)
    private fun onboardingPillShadowDyPx(): Int = dp(1)
    /**
     * Shadow pad is blur plus offset rounded up; at density 2 that is 16 + 2 = 18 px.
     */
    private fun onboardingPillShadowBottomPadPx(): Int =
        ceil((onboardingPillShadowBlurPx() + onboardingPillShadowDyPx()).toDouble()).toInt()
    private fun onboardingCategoryBubbleHeightPx(): Int = dp(40)
    private fun onboardingCategoryBubblePaddingPx(): Int = dp(12)
    private fun onboardingCategoryBubbleGapPx(): Int = dp(8)
    private fun onboardingBubbleTitleSp(): Float = 14f
    private fun onboardingAgent(): AgentVO? {
        // Guests have no onboarding agent; with the bind sheet showing, only the view model's
        // choice counts.
        if (isLoggedIn()) {
            if (mobileBindSheet?.isShowing() == true) {
                // Mobile-bind: don't fall back to selectedAgent.
                return viewModel.resolveSelectedAgent()
            }
            // Otherwise prefer the view model's agent and fall back to selectedAgent.
            return viewModel.resolveSelectedAgent() ?: selectedAgent
        }

        return null
    }
    internal fun openChat(event: ChatLaunch.OpenChat) {
        // Remembered for lifecycle diagnostics.
        lastChatLaunchId = event.chatLaunchId
        ChatPageDiagnostics.reportHomeStage(
            event.chatLaunchId,
            "home_route_enter",
            mapOf(
                "queryLength" to event.question.length.toString(),
                "attachmentCount" to event.attachments.size.toString(),
                "rcLinkType" to event.linkType.name,
            ),
        )
        var launchTask: HomeTaskChatLaunch? = null
        // The task card currently being opened, if any.
        val task = viewModel.agentSession?.takeIf { it.opening }
        try {
            val setup = viewModel.cachedSetup
            // With a cached setup, a launch tracker reports success; failure stops refreshing and
            // notifies the task.
            if (setup != null) {
                launchTask = HomeTaskChatLaunch(requireActivity().application, event.chatLaunchId) { success ->
                    if (!success) setup.setRefreshing(false)
                    task?.let { onHomeTaskChatOpened(it, event, success) }
                }
            }
            dispatchChat(event)
        } catch (error: Throwable) {
            // On failure the launch fails, the task card is consumed and tracked, diagnostics
            // report, and the error is rethrown only without a cached setup.
            launchTask?.fail()
            PendingReferenceStore.consumeHomeTaskCard(
                event.question,
                viewModel.agentKey(event.agentId),
                event.onboardingReferenceId,
            )?.let { OnboardingTracker.trackTaskLaunchFail(it.trackingParams, "navigation_failed", "navigation") }
            ChatPageDiagnostics.reportHomeStage(
                event.chatLaunchId,
                "home_route_exception",
                mapOf(
                    "errorType" to error.javaClass.name,
                ),
            )
            viewModel.cachedSetup?.setRefreshing(false)
            if (viewModel.cachedSetup == null) {
                throw error
            }
        }
    }

    // Result of opening the chat for a home task; only acts while that task is still the active one.
    private fun onHomeTaskChatOpened(task: AgentSession, request: ChatLaunch.OpenChat, opened: Boolean) {
        // Opening ends; only the active task acts.
        task.opening = false
        if (viewModel.agentSession == task) {
            // Success closes the task sheet and clears visit and task state.
            if (opened) {
                setHomePromotionVisitActive(false)
                task.analytics.trackPanelClose("task")
                viewModel.agentSession = null
                homeTaskSheet?.close("task")
            } else {
                // Failure marks the pending chat session for this launch failed.
                val pending = PendingChatSessions.take(
                    viewModel.agentKey(request.agentId),
                    viewModel.agentKey(request.agentId),
                    request.chatLaunchId
                )
                if (pending != null) {
                    ChatFunnelTracker.markFailed(pending.traceId, "navigation_failed", "navigation")
                }
            }
        }
    }
    fun openHomeAgentSwitcher() {
        // Login first, then tracking and the switcher.
        if (!requireLoginForHomeAction("switch_agent")) return
        UtTrackManager.trackClick(
            ":::accio_message.switch_agent_clk",
            mapOf(
                "entrySource" to "home",
                "fromAgentId" to (selectedAgent?.id ?: ""),
                "rcLinkType" to viewModel.linkType.value.name
            )
        )
        showAgentSwitcher()
    }
    private fun openWorkHomeSignIn(scene: String) {
        UtTrackManager.trackClick(
            ":::accio_page.signin_clk",
            mapOf("entrySource" to scene)
        )
        val params = Bundle().apply {
            // Maps the scene to a login scene label; unknown scenes get the generic one.
            putString(
                "scene", when (scene) {
                    "submit" -> "work_home_input_send"
                    "environment" -> "work_home_cloud_switch"
                    "switch_agent" -> "work_home_switch_agent"
                    "agent_card" -> "work_home_agent_card"
                    "attach" -> "work_home_input_attach"
                    "plugin" -> "work_home_input_plugin"
                    "header" -> "work_home_login_btn"
                    else -> "work_home_login"
                }
            )
        }
        MemberInterface.getInstance().startLogin(params)
    }
    fun orderedHomeSwitcherAgents(): List<AgentVO> =
        viewModel.sortHomeAgents(viewModel.visibleAgents(), onboardingAgent()?.id)
    fun pauseEnvironmentGuide() {
        // Hides the bar guide first.
        if (::composeBar.isInitialized) {
            composeBar.setEnvironmentGuideVisible(false)
        }
        environmentGuide?.let { guide ->
            environmentGuideExposure.pause(SystemClock.uptimeMillis())
            context?.getSharedPreferences("accio_work_environment_guide", Context.MODE_PRIVATE)
                ?.edit()
                ?.putLong("visible_duration_ms", environmentGuideExposure.visibleMs)
                ?.also {
                    if (environmentGuideExposure.completed) {
                        it.putBoolean("shown", true)
                    }
                }
                ?.apply()
            environmentGuide = null
            guide.removeCallbacks(environmentGuideAutoDismiss)
            guide.onClose = null
            guide.onBodyClick = null
            (guide.parent as? ViewGroup)?.removeView(guide)
        }
    }
    private fun populateRecommendedQueries(
        container: LinearLayout,
        samples: List<OnboardingQuerySample>,
        canRefresh: Boolean,
        animateQueries: Boolean = false
    ) {
        // Rebuilds every row; each row click applies its sample at its index.
        container.removeAllViews()
        samples.forEachIndexed { index, sample ->
            val row = createOnboardingQueryRow(sample, true) {
                applyOnboardingSample(sample, null, -1, index)
            }
            row.layoutParams = (row.layoutParams as LinearLayout.LayoutParams).apply {
                // First row has no top margin, later rows 4 dp.
                topMargin = if (index == 0) 0 else dp(4)
            }
            if (animateQueries && row is RecommendedQueryRow) {
                animateRecommendedQueryRow(
                    row = row,
                    sample = sample,
                    index = index,
                    isNewRow = true,
                )
            }
            container.addView(row)
        }
        // The refresh row appears only when allowed and there are samples.
        if (canRefresh && samples.isNotEmpty()) {
            val textColor = ContextCompat.getColor(requireContext(), R.color.work_home_text_secondary)
            val refreshRow = LinearLayout(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)).apply {
                    topMargin = dp(4)
                }
                gravity = Gravity.CENTER_VERTICAL
                orientation = LinearLayout.HORIZONTAL
                setPaddingRelative(0, 0, dp(12), 0)
                isClickable = true
                isFocusable = true
                contentDescription = getString(R.string.work_onboarding_try_others)
            }
            val icon = ImageView(refreshRow.context).apply {
                layoutParams = LinearLayout.LayoutParams(dp(16), dp(16)).apply {
                    marginEnd = dp(8)
                }
                setImageResource(R.drawable.ic_onboarding_try_others)
                imageTintList = ColorStateList.valueOf(textColor)
            }
            refreshRow.addView(icon)
            refreshRow.addView(
                TextView(refreshRow.context).apply {
                    includeFontPadding = false
                    text = getString(R.string.work_onboarding_try_others)
                    textSize = 14f
                    setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                    setTextColor(textColor)
                }
            )
            refreshRow.setOnClickListener {
                // The row disables itself to ignore repeated taps until the animation ends.
                if (!refreshRow.isClickable) return@setOnClickListener
                refreshRow.isClickable = false
                UtTrackManager.trackClick(
                    ":::accio_page.onboarding_recommended_refresh_clk",
                    mapOf(
                        "agentId" to (selectedAgent?.id ?: ""),
                        "rcLinkType" to viewModel.linkType.value.name
                    )
                )
                // Example: 4 displayed rows give 3 × 55 + 485 = 650 ms of icon spin.
                val animateRefreshRows = refreshRow.isAttachedToWindow && agentMotionEnabled()
                // 485 ms plus 55 ms for every row after the first
                val refreshDuration = (displayedRecommendedQueries.size - 1).coerceAtLeast(0) * 55L + 485L
                if (animateRefreshRows) {
                    icon.animate()
                        .rotation(360f)
                        .setDuration(refreshDuration)
                        .withEndAction { icon.rotation = 0f }
                        .start()
                }
                refreshRecommendedQueries()
                updateOnboardingVisibility()
                // Re-enabled after the spin, or after 420 ms without motion.
                refreshRow.postDelayed(
                    { refreshRow.isClickable = true },
                    if (animateRefreshRows) refreshDuration else 420L
                )
            }
            container.addView(refreshRow)
        }
    }
    private fun positionStoreBindingGuide(button: View, hasQueries: Boolean, hasDescription: Boolean) {
        val params = button.layoutParams as ConstraintLayout.LayoutParams
        // Anchor below the queries, else below the description, else to the parent's top.
        val anchorId = when {
            hasQueries -> R.id.accio_work_recommended_queries
            hasDescription -> R.id.accio_work_agent_desc
            else -> ConstraintLayout.LayoutParams.UNSET
        }
        params.topToBottom = anchorId
        params.topToTop = if (anchorId == ConstraintLayout.LayoutParams.UNSET) {
            ConstraintLayout.LayoutParams.PARENT_ID
        } else {
            ConstraintLayout.LayoutParams.UNSET
        }
        // Top margin is 4 dp below the queries, 12 dp below the description, and 0 at the parent
        // top.
        params.topMargin = if (anchorId != ConstraintLayout.LayoutParams.UNSET) dp(if (hasQueries) 4 else 12) else 0
        button.layoutParams = params
    }
    private fun prepareAccountAndResumeLoginSession(accountId: String) {
        // Prepares the account and continues the login session.
        onAccountLogin(accountId)
        handleLoginSessionReady()
    }

    private fun prepareCarouselContent(agent: AgentVO): CarouselContent? {
        // Cached content is reused; the cache resets at 4 entries.
        carouselContents[agent.id]?.let { return it }
        if (carouselContents.size >= 4) {
            carouselContents.clear()
        }

        // Resolves config and picks queries keyed by app region, language and agent type, falling
        // back to "accio".
        val agentConfig = AgentHomeSelector.resolveAgentConfig(agent, onboardingConfig)
        val runtime = SourcingBase.getInstance().runtimeContext
        val type = agent.agentType?.trim() ?: ""
        val recommendedQueries = CategoryTextRotator.instance.pickTexts(
            listOf(
                runtime.isAccioCnApp.toString(),
                runtime.currentLanguage,
                if (onboardingConfig.agentDataMap.containsKey(type)) type else "accio",
            ),
            agentConfig.queries,
            previous = displayedRecommendedQueries,
        )
        val linkType = viewModel.linkType.value
        val linkKey = viewModel.selectedDeviceKey(linkType)
        // For the selected agent the cached catalog and current option are used; others look up
        // the cache, then the link tracker or automatic option.
        val sameAgent = agent.id == selectedAgent?.id
        // conversationOptions 仅在已登录且已选中 agent 时查询（先按目标查，未命中再查通用缓存）
        val catalog = when {
            sameAgent -> exhibitionCoordinator.cachedCatalog
            isLoggedIn() && selectedAgent != null && agent.hasConversationOptions == true ->
                ConversationOptionsCache.getOptionsForTarget(agent.id, linkType, linkKey)
                    ?: ConversationOptionsCache.getOptions(agent.id, linkType, linkKey)
            else -> null
        }
        val initialOptionId = LinkTracker.current?.takeIf {
            it.matches(SessionHolder.current().accountId.orEmpty(), agent.id, linkKey.orEmpty(), linkType.name)
        }?.source
        val selectedOption = when {
            sameAgent -> selectedConversationOption
            else -> initialOptionId?.let { catalog?.option(it) }
                ?: catalog?.automaticOption(System.currentTimeMillis())
        }

        // Content is inflated offscreen, measured to the hero width and captured as a frame.
        val contentView = layoutInflater.inflate(
            R.layout.view_work_home_content,
            FrameLayout(requireContext()),
            false,
        ) as ConstraintLayout
        // 已登录才查换绑箭头
        val boundProvider = contentView.let {
            if (!isLoggedIn()) null
            else ConnectorBindingPolicy.resolveProvider(agent)
                ?.takeIf { connectorBindingController?.isProviderUnbound(it) == true }
        }
        contentView.findViewById<TextView>(R.id.accio_work_agent_desc).apply {
            text = agent.description?.takeIf { it.isNotBlank() }
                ?: getString(R.string.work_accio_assistant_desc)
            gravity = Gravity.START
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.accio_on_secondary))
            TextViewCompat.setLineHeight(this, dp(21))
            visibility = if (recommendedQueries.isEmpty() && !text.isBlank()) View.VISIBLE else View.GONE
        }
        contentView.findViewById<LinearLayout>(R.id.accio_work_recommended_queries).apply {
            visibility = if (recommendedQueries.isEmpty()) View.GONE else View.VISIBLE
            populateRecommendedQueries(this, recommendedQueries, shouldShowRecommendedRefresh(agentConfig.queries.flatMap { it.samples }, boundProvider != null))
        }
        // 换绑箭头按查询列表与描述的可见性定位
        contentView.findViewById<View>(R.id.accio_work_bind_store).apply {
            visibility = if (boundProvider != null) View.VISIBLE else View.GONE
            positionStoreBindingGuide(
                this,
                hasQueries = recommendedQueries.isNotEmpty(),
                hasDescription = contentView.findViewById<TextView>(R.id.accio_work_agent_desc).visibility == View.VISIBLE,
            )
        }
        // Exact measure at the hero width and the content's layout height.
        contentView.measure(
            View.MeasureSpec.makeMeasureSpec(heroStack.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(contentView.layoutParams.height, View.MeasureSpec.EXACTLY),
        )
        contentView.layout(0, 0, contentView.measuredWidth, contentView.measuredHeight)
        // No frame means no preview.
        val contentBitmap = HomeAgentContentTransition.captureFrame(contentView) ?: return null

        // Onboarding bar snapshot
        val onboardingQueriesView = view?.findViewById<View>(R.id.accio_work_onboarding_queries) ?: return null
        // The offscreen bar mirrors the live bar's padding so the snapshot lines up.
        val offscreenScroll = HorizontalScrollView(requireContext()).apply {
            clipChildren = false
            clipToPadding = false
            isHorizontalScrollBarEnabled = false
            setPadding(
                onboardingQueriesView.paddingLeft,
                onboardingQueriesView.paddingTop,
                onboardingQueriesView.paddingRight,
                onboardingQueriesView.paddingBottom,
            )
        }
        val offscreenBar = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            clipChildren = false
            clipToPadding = false
        }
        val categories = agentConfig.queries
        val options = agentConfig.options
        // 头部气泡读快照：不发起网络、不碰 FatiguePolicy。未命中 = 无气泡。
        val snapshot = viewModel.promotionSnapshot.value?.takeIf {
            isLoggedIn() && it.context == viewModel.promotionContextKey()
        }
        val sceneEntries = snapshot?.config?.entries.orEmpty()
        val headerEntry = AgentSelector.resolveEntry(sceneEntries, agent, viewModel.agents.value)
        headerEntry?.let {
            offscreenBar.addView(wrapOnboardingPill(createEntryView(requireContext(), it), onboardingCategoryBubbleHeightPx(),
                // 与后面 tab 的间距扣掉两侧阴影 blur；无 tab 时为 0
                marginEndPx = if (categories.isEmpty() && options.isEmpty()) 0 else onboardingCategoryBubbleGapPx() - onboardingPillShadowBlurPx() * 2,
                marginBottomPx = -onboardingPillShadowBottomPadPx()))
        }
        options.forEach { option -> offscreenBar.addView(createOnboardingOptionTab(option)) }
        categories.forEachIndexed { index, category ->
            offscreenBar.addView(createOnboardingTab(category, index, last = index == categories.lastIndex))
        }
        offscreenScroll.addView(offscreenBar, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Bar width from the live bar, else the hero width.
        val barWidth = onboardingQueriesView.width.takeIf { it > 0 } ?: heroStack.width
        val barHeight = onboardingQueriesView.layoutParams.height
        offscreenScroll.measure(
            View.MeasureSpec.makeMeasureSpec(barWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(barHeight, View.MeasureSpec.EXACTLY),
        )
        offscreenScroll.layout(0, 0, barWidth, barHeight)
        // No pills or voice UI means no bar in the preview.
        val queriesBitmap = if (offscreenBar.childCount == 0 || isHomeVoiceInputVisible) {
            null
        } else {
            offscreenScroll
        }

        // Heading snapshot
        val heroOverlayHeading = view?.findViewById<View>(R.id.accio_work_home_heading) ?: return null
        // The heading is inflated against the live heading's parent to match its layout.
        val headingContent = layoutInflater.inflate(
            R.layout.view_work_home_heading,
            heroOverlayHeading.parent as ViewGroup,
            false,
        ).apply {
            layoutDirection = heroOverlayHeading.layoutDirection
            applyHomeTitleLayout(this, agent)
            val helpPrompt = findViewById<TextView>(R.id.accio_work_help_prompt)
            helpPrompt.typeface = heroOverlayHeading.findViewById<TextView>(R.id.accio_work_help_prompt).typeface
            helpPrompt.text = agentConfig.helpText(boundProvider != null).ifEmpty { getString(R.string.work_onboarding_help_title) }
            var optionTitle = conversationOptionTitle(catalog, selectedOption)
            optionTitle = if (AgentTypeRules.supportsConversationTitle(agent.agentType)) optionTitle else null
            val badge = findViewById<View>(R.id.accio_work_conversation_option_shadow)
            badge.visibility = if (optionTitle == null) View.INVISIBLE else View.VISIBLE
            optionTitle?.let { bindConversationOptionBadge(badge, it, selectedOption?.id) }
            measure(
                View.MeasureSpec.makeMeasureSpec(heroOverlayHeading.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(heroOverlayHeading.layoutParams.height, View.MeasureSpec.EXACTLY),
            )
            layout(0, 0, measuredWidth, measuredHeight)
        }

        // Cached under the agent id.
        val entry = CarouselContent(recommendedQueries, contentBitmap, queriesBitmap, headingContent)
        carouselContents[agent.id] = entry
        return entry
    }
    internal fun presentHomeTaskCards(presentation: AgentSession, fatigue: FatiguePolicy) {
        // Only the active task session after login completes can present.
        if (viewModel.agentSession != presentation || !isHomeTaskLoginFlowComplete()) {
            return
        }
        val analytics = presentation.analytics
        // lateinit lets the close callback compare against this sheet.
        lateinit var sheet: HomeTaskCardsSheet
        sheet = HomeTaskCardsSheet(
            requireContext(),
            presentation.scope,
            presentation.agents,
            {
                // The load runs once and shows only if session, context, blacklist and fatigue all
                // allow.
                viewModel.agentSession == presentation && isHomeTaskLoginFlowComplete() &&
                        presentation.loadOnce {
                            val live = viewModel.promotionSnapshot.value?.config?.scene
                            val shown = isHomeTaskLoginFlowComplete() &&
                                viewModel.promotionContextKey() == presentation.config &&
                                viewModel.promotionSnapshot.value?.context == presentation.config &&
                                live != null && homeTaskBlockReason(live) == null &&
                                fatigue.allows(live.fatigue, presentation.sampleKey)
                            if (shown) {
                                setHomePromotionShownThisVisit(true)
                                analytics.trackPanelExposure()
                            }
                            shown
                        }
            },
            { reason ->
                analytics.trackPanelClose(reason)
                // Close clears the session and sheet if they still match, then rechecks
                // attribution.
                if (viewModel.agentSession == presentation) viewModel.agentSession = null
                if (homeTaskSheet === sheet) homeTaskSheet = null
                view?.post { applyAttributionAgentDecisionIfReady() }
            },
            { rawCard ->
                if (!presentation.isCancelled) {
                    val eventParams = analytics.buildCardParams(rawCard)
                    when {
                        !isHomeTaskLoginFlowComplete() -> OnboardingTracker.trackTaskLaunchFail(eventParams, "login_required", "precheck")
                        viewModel.promotionContextKey() != presentation.config || !isResumed -> OnboardingTracker.trackTaskLaunchFail(eventParams, "environment_not_ready", "precheck")
                        else -> {
                            val targetAgent = AgentSelector.findAgentByKey(rawCard.agentKey, viewModel.agents.value)
                            when {
                                targetAgent == null -> OnboardingTracker.trackTaskLaunchFail(eventParams, "target_unavailable", "agent")
                                pendingAttachments.isNotEmpty() -> OnboardingTracker.trackTaskLaunchFail(eventParams, "existing_attachments", "precheck")
                                else -> {
                                    applySelectedHomeAgent(targetAgent, viewModel.linkType.value)
                                    if (selectedAgent?.id != targetAgent.id) {
                                        OnboardingTracker.trackTaskLaunchFail(eventParams, "agent_switch_failed", "agent")
                                    } else {
                                        presentation.opening = true
                                        applyOnboardingSample(
                                            Sample(rawCard.query, imgLinks = rawCard.imageUrls, queryDisplayText = rawCard.queryDisplay),
                                            category = null,
                                            categoryPosition = 0,
                                            queryPosition = presentation.scope.cards.indexOf(rawCard),
                                            autoSubmit = true,
                                            taskTracking = eventParams,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            },
            analytics::trackCardExposure,
        )
        homeTaskSheet = sheet
        sheet.show()
    }
    /** Home screen fragment with the agent carousel, query suggestions and compose bar. */

    internal fun presentLoginSpaceSelectionIfNeeded() {
        // Needs an attached, resumed view and an account.
        if (!isAdded || !isResumed || view == null) {
            return
        }
        val accountId = AccountSession.getInstance().currentAccountId()?.takeIf { it.isNotBlank() } ?: return
        // Waits while the bind gate blocks or a selection is open.
        val mobileBindGateBlocking = ActiveShareRouteLatch.isMobileBindGateEnabled(context) &&
            !mobileBindGateState.isPassedAccountId(accountId)
        if (mobileBindGateBlocking || homeSpaceSelectionPending) {
            return
        }
        // Already handled unless the session asks to show it again.
        val accountEntryAlreadyHandled = homeSpacePresentationAccountId == accountId &&
            !AccioWorkServices.accountSession.shouldRepresentSpaceSelection(accountId)
        if (accountEntryAlreadyHandled) {
            return
        }
        homeSpacePresentationAccountId = accountId
        val shouldShowSelection = AccioWorkServices.accountSession.needsSpaceSelection(accountId)
        // A new flow id for telemetry.
        SpaceTelemetry.flowId = UUID.randomUUID().toString()
        if (shouldShowSelection) {
            homeSpaceSelectionPending = true
            homeSpaceSelectionLauncher.launch(AccioWorkSpaceActivity.createLoginIntent(requireContext()))
        } else {
            viewModel.onHomeReappeared()
        }
    }
    private fun presentMobileBindIfNeeded(accountId: String) {
        // Ignored for another account or when a sheet shows.
        if (mobileBindAccountId() != accountId ||
            mobileBindSheet?.isShowing() == true
        ) {
            return
        }
        // Not presentable yet: remember and poll.
        if (!canPresentMobileBind()) {
            pendingMobileBindAccountId = accountId
            schedulePendingMobileBindPresent()
            return
        }
        pendingMobileBindAccountId = null
        mobileBindVerifyToken = null
        val dialog = WorkMobileBindDialog.createFromFragment(
            this,
            object : WorkMobileBindDialog.Callbacks {
                override fun onSendCode(countryCode: String, mobile: String) {
                    mobileBindSheet?.let { sheet -> sendMobileBindCode(sheet, countryCode, mobile) }
                }

                override fun onVerifyCode(countryCode: String, mobile: String, code: String) {
                    mobileBindSheet?.let { sheet ->
                        verifyMobileBindCode(sheet, accountId, countryCode, mobile, code)
                    }
                }

                override fun onRequestSignOut() {
                    handleMobileBindSignOutRequest()
                }
            },
            "login_gate",
        )?.also { it.show() }
        mobileBindSheet = dialog
        // A null dialog schedules another poll; a shown one resets the poll.
        if (dialog == null) {
            pendingMobileBindAccountId = accountId
            schedulePendingMobileBindPresent()
        } else {
            mobileBindPresentRounds = 0
            mobileBindPresentTicks = 0
            view?.removeCallbacks(mobileBindPresentPoll)
        }
    }
    private fun presentPendingMobileBindIfNeeded() {
        pendingMobileBindAccountId?.let(::presentMobileBindIfNeeded)
    }
    internal fun refreshConversationOptionCatalogIfNeeded() {
        if (isAdded && view != null) {
            exhibitionCoordinator.syncConversationOptions()
        }
    }
    internal fun refreshHeaderButton(forceRefresh: Boolean, source: String) {
        // The id bumps before any early return, so older callbacks become stale.
        val requestId = ++subscriptionRequestId
        if (!::headerButtonContainer.isInitialized) {
            return
        }
        val sdk = MemberInterface.getInstance()
        // Guests see the sign-in state.
        if (!sdk.hasLogin()) {
            currentSubscriptionPayload = null
            renderHeaderButton(HomeGuideState.Unavailable)
            return
        }
        val sessionState = AccioWorkRuntime.sessionStateFlow.value
        // Subscription disabled means no context and no payload.
        val subscriptionContext = if (isSubscriptionEnabled()) {
            AppSpaceSubscriptionContext.fromAccount(sdk.getLoginId(), sessionState)
        } else {
            null
        }
        // Shows the cached payload first.
        currentSubscriptionPayload = subscriptionContext?.loadPayload(requireContext())
        renderHeaderButton(
            resolveHeaderButtonState(
                currentSubscriptionPayload,
                subscriptionContext?.teamId != null,
            ),
        )
        if (subscriptionContext == null) {
            return
        }
        val commandContext = AppSpaceSubscriptionContext.fromState(sessionState)
        // Stops if the session changed.
        if (!commandContext.isActiveFor(AccioWorkRuntime.sessionStateFlow.value, sdk.getLoginId())) {
            return
        }
        val targetView = view ?: return
        val scope = viewLifecycleOwner.lifecycleScope
        val trace = WorkspaceRuntimeTracker.createTrace("app", "subscription")
        val callback = object : MemberInterface.MembershipInfoCallback {
            // A loaded payload is result code 0; an error has no payload.
            override fun onSuccess(payload: MembershipInfo?) = onGetSub(0, null, payload, false)

            override fun onError(errorCode: String?, errorMsg: String?) = onGetSub(-1, errorMsg, null, false)

            fun onGetSub(
                resultCode: Int,
                resultMsg: String?,
                result: MembershipInfo?,
                isLoginError: Boolean,
            ) {
                scope.launch {
                    // Drop responses that belong to an older request or another session.
                    if (requestId != subscriptionRequestId ||
                        !commandContext.isActiveFor(
                            AccioWorkRuntime.sessionStateFlow.value,
                            sdk.getLoginId(),
                        )
                    ) {
                        return@launch
                    }
                    // An error falls back to the payload cached for the context.
                    val renderPayload = if (resultCode == 0) {
                        result
                    } else {
                        commandContext.loadPayload(targetView.context)
                    }
                    currentSubscriptionPayload = renderPayload
                    renderHeaderButton(
                        resolveHeaderButtonState(
                            renderPayload,
                            commandContext.teamId != null,
                        ),
                    )
                    trace.recordStage("finish", mapOf("resultCode" to resultCode.toString()))
                }
            }
        }
        val teamId = commandContext.teamId
        // Team spaces query team membership; others personal.
        if (teamId != null) {
            sdk.getTeamMembershipInfo(teamId, forceRefresh, callback)
        } else {
            sdk.getMembershipInfo(forceRefresh, callback)
        }
    }
    private fun refreshRecommendedQueries(advance: Boolean = true) {
        if (!::recommendedQueryContainer.isInitialized) {
            return
        }
        cancelRecommendedQueryAnimations()
        // Animates only when advancing with motion enabled.
        val shouldAnimate = advance && agentMotionEnabled()
        val previousCount = displayedRecommendedQueries.size
        val runtimeContext = SourcingBase.getInstance().getRuntimeContext()
        val agent = displayedHomeAgent()
        val agentKey = agent.agentType?.trim().orEmpty()
            .takeIf { onboardingConfig.agentDataMap.containsKey(it) }
            ?: "accio"
        // While a carousel selection commits without advancing, the preview's samples are reused
        // so the committed page matches what the swipe showed.
        val samples = (
            if (!advance && agentCarousel.isCommittingSelection) {
                carouselContents[agent.id]?.samples
            } else {
                null
            }
            ) ?: CategoryTextRotator.instance.pickTexts(
            listOf(
                runtimeContext.isAccioCnApp().toString(),
                runtimeContext.getCurrentLanguage(),
                agentKey,
            ),
            recommendationCategories,
            advance,
            displayedRecommendedQueries,
        )
        displayedRecommendedQueries = samples
        val needsRefresh = shouldShowRecommendedRefresh(
            recommendedSamples = recommendedQueries,
            isUnbound = firstBindingProvider() != null,
        )
        // Same count and rows (plus a refresh row) animate in place; e.g. 3 samples with refresh
        // need 4 children.
        if (shouldAnimate && previousCount == samples.size &&
            recommendedQueryContainer.childCount == previousCount + if (needsRefresh) 1 else 0
        ) {
            samples.forEachIndexed { index, sample ->
                (
                    recommendedQueryContainer.getChildAt(index) as? RecommendedQueryRow
                    )?.let { row ->
                    animateRecommendedQueryRow(row, sample, index)
                }
            }
            return
        }
        // Otherwise the list is rebuilt, or left as it is when there are no samples.
        if (displayedRecommendedQueries.isNotEmpty()) {
            populateRecommendedQueries(
                recommendedQueryContainer,
                samples,
                needsRefresh,
                shouldAnimate,
            )
        }
    }
    private fun releaseAttributedOpening() {
        // Acknowledges and clears the attributed opening.
        val selected = viewModel.secondarySelection ?: return
        attributionDecisionStore.acknowledgeScope(
            selected.installId,
            selected.accountId,
            selected.spaceKey,
        )
        viewModel.secondarySelection = null
    }
    private fun releaseOnboardingOwnedPlugin() {
        val owned = onboardingOwnedPlugin ?: return
        // Ownership for another agent or link type is just dropped.
        if (owned.agentId != displayedHomeAgent().id ||
            owned.linkType != viewModel.linkType.value
        ) {
            onboardingOwnedPlugin = null
            return
        }
        val requiredIds = displayedHomeAgent().requiredPluginIds.orEmpty().toSet()
        // Required plugins stay switched on.
        if (owned.id in requiredIds) {
            onboardingOwnedPlugin = null
            return
        }
        // Switched off through the binding with an agent, or from preview ids otherwise.
        if (homeAgentPresentation().selectedId != null) {
            viewModel.setPluginBinding(owned.id, false)
        } else {
            setDisplayedPluginIds(displayedPluginIds().filterNot { it == owned.id })
        }
        onboardingOwnedPlugin = null
    }
    private fun rememberPendingLinkSelectionRevisions() {
        var consumed = emptySet<String>()
        // Walk every pending decision once, skipping the ones already handled.
        while (true) {
            val decision = attributionDecisionStore.pickNextDecision(consumed) ?: break
            // Only link-flow decisions not yet recorded are added, so existing entries keep the home
            // generation they were first seen under.
            if (decision.isLinkFlow && decision.consumptionId !in viewModel.lastSeen) {
                viewModel.lastSeen = viewModel.lastSeen + (
                    decision.consumptionId to viewModel.homeGeneration
                    )
            }
            consumed = consumed + decision.consumptionId
        }
    }
    private fun removeKeyboardVisibilityTracking() {
        val listener = keyboardLayoutListener
        // Removes listeners only from a live observer, then resets keyboard state.
        val decor = keyboardDecorView
        if (listener != null && decor != null) {
            if (decor.viewTreeObserver?.isAlive == true) {
                decor.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
        }
        val focusListener = keyboardFocusListener
        if (focusListener != null && decor != null) {
            if (decor.viewTreeObserver?.isAlive == true) {
                decor.viewTreeObserver.removeOnWindowFocusChangeListener(focusListener)
            }
        }
        keyboardLayoutListener = null
        keyboardFocusListener = null
        keyboardDecorView = null
        pendingBlankTapFocusClear = false
        imeVisibleFromInsets = false
        imeVisibleFromVisibleFrame = false
    }
    internal fun renderAgent() {
        // Skipped without views or while a carousel render is deferred.
        if (view == null || !::agentCarousel.isInitialized || deferCarouselRenderIfNeeded()) {
            return
        }
        beginHomeContentTransition()
        val bindingAgentToRender = onboardingAgent()
        val sessionState = AccioWorkRuntime.sessionStateFlow.value
        // Anonymous sessions drop any preview.
        if (sessionState.isAnonymous) {
            previewHomeAgent = null
        }
        renderHomeAgentCarousel()
        val agent = displayedHomeAgent()
        composeBar.setReferencedPlugins(
            viewModel.catalogPlugins().filter { it.id in displayedPluginIds() },
        )
        // The auto-free agent is the onboarding agent, or the displayed agent for guests.
        composeBar.setSourcingAutoFreeAgent(
            when {
                bindingAgentToRender != null -> bindingAgentToRender
                !hasSessionForSubmit() -> agent
                else -> null
            },
        )
        composeBar.setAgentHint(agent.name)
        updateConnectorBindingContext(bindingAgentToRender)
        val selectedLinkType = viewModel.linkType.value
        renderLinkType(selectedLinkType)

        agentDesc.text = agent.description
            ?.takeIf { it.isNotBlank() }
            ?: getString(R.string.work_accio_assistant_desc)
        renderOnboardingForCurrentAgent()
        // The description shows only in the old layout with text.
        agentDesc.isVisible = !usesRedesignedAgentLayout &&
            agentDesc.text?.toString()?.isNotBlank() == true
    }
    private fun renderCategoryQueries(
        category: OnboardingCategory,
        categoryIndex: Int,
    ) {
        // Picks displayed samples, scrolls to top and rebuilds rows.
        displayedCategoryQueries = SampleSelector.selectSamples(category)
        categoryQueryViewport.scrollTo(0, 0)
        categoryQueryContainer.removeAllViews()
        displayedCategoryQueries.forEachIndexed { index, sample ->
            categoryQueryContainer += createOnboardingQueryRow(sample) {
                applyOnboardingSample(sample, category, categoryIndex, index)
            }
        }
    }

    internal fun renderHeaderButton(state: HomeGuideState) {
        if (!this::headerButtonContainer.isInitialized) return
        val previous = lastHeaderButtonState
        lastHeaderButtonState = state
        // A team PC hides the credits and upgrade entries.
        val hideSubscriptionEntry = shouldHidePersonalSubscriptionEntry()
                && (state is HomeGuideState.Credits || state is HomeGuideState.UpgradeGuide)

        headerButtonContainer.visibility = if (state !is HomeGuideState.Hidden && !hideSubscriptionEntry) {
            android.view.View.VISIBLE
        } else {
            android.view.View.GONE
        }

        signInButton.visibility = if (state is HomeGuideState.Unavailable) android.view.View.VISIBLE else android.view.View.GONE
        creditButtonContainer.visibility = if (state is HomeGuideState.Credits && !hideSubscriptionEntry) {
            android.view.View.VISIBLE
        } else {
            android.view.View.GONE
        }
        freeUserButtonContainer.visibility = if (state is HomeGuideState.UpgradeGuide && !hideSubscriptionEntry) {
            android.view.View.VISIBLE
        } else {
            android.view.View.GONE
        }

        when (state) {
            is HomeGuideState.Credits -> {
                // Formatted with US grouping: 12345 becomes "12,345".
                creditText.text = String.format(Locale.US, "%,d", state.remainingCredits)
            }
            is HomeGuideState.UpgradeGuide -> {
                val promotion = promotionTopRight
                // Promotion text replaces the state text and hides the icon.
                freeUserUpgradeText.text = promotion?.text ?: state.text
                freeUserUpgradeIcon.visibility = if (promotion == null) {
                    android.view.View.VISIBLE
                } else {
                    android.view.View.GONE
                }
                // Exposure fires only on a new state.
                if (!hideSubscriptionEntry && previous != state) {
                    val properties = HashMap<String, String>().apply {
                        if (promotion != null) {
                            put("campaignId", promotion.campaignId ?: "")
                            put("promo", "1")
                        }
                    }
                    ExposureTracker.trackExposure(
                        ":::accio_page.upgrade_exp",
                        properties,
                    )
                }
            }
            HomeGuideState.Hidden, HomeGuideState.Unavailable -> Unit
        }
    }
    private fun renderHomeAgentCarousel() {
        if (view == null || !this::agentCarousel.isInitialized) return

        val loggedIn = isLoggedIn()
        // Default space when there is no team id.
        val defaultSpace = AccioWorkRuntime.sessionStateFlow.value.space.teamId == null

        val presentation = homeAgentPresentation()
        // Agents interleaved by priority order.
        val agents = AgentPriorityStore.interleave(presentation.agents)
        // 预览代理只有仍在列表中才保留
        if (currentLocalHomePreview() == null) {
            previewHomeAgent = previewHomeAgent?.let { preview -> agents.firstOrNull { agent -> agent.id == preview.id } }
        }
        val userId = UserSession.getInstance().userId.orEmpty()
        // Binds agents, selection, a conversation key (user id with "|pending" when none), and a
        // flag set for guests, default space, no selection or a local default.
        agentCarousel.bind(
            agents,
            presentation.selected?.id,
            viewModel.currentConversationKey() ?: "$userId|pending",
            !loggedIn || defaultSpace || selectedAgent == null || presentation.selectedIsLocalDefault,
        )
        // The switcher is hidden with one agent or none.
        view?.findViewById<View>(R.id.accio_work_agent_card_switch_container)?.visibility =
            if (presentation.agents.size <= 1) android.view.View.GONE else android.view.View.VISIBLE
        // Diagnostics rebind on a later frame.
        view?.post {
            bindHomeSpaceDiagnostics()
        }
    }
    internal fun renderHomeAgentEntry() {
        if (!this::onboardingQueryContainer.isInitialized) return
        val snapshot = viewModel.promotionSnapshot.value
            ?.takeIf { isLoggedIn() && it.context == viewModel.promotionContextKey() }
        val entry = AgentSelector.resolveEntry(
            snapshot?.config?.entries.orEmpty(),
            selectedAgent,
            viewModel.agents.value,
        )
        // The same entry already attached means nothing to do.
        if (entry == homeAgentEntry && (entry == null || homeAgentEntryView?.parent === onboardingQueryContainer)) return

        homeAgentEntryView?.let { current ->
            (current.parent as? ViewGroup)?.removeView(current)
        }
        homeAgentEntry = entry
        homeAgentEntryView = entry?.let { model ->
            if (onboardingCategories.isEmpty() && onboardingOptions.isEmpty()) {
                onboardingQueryContainer.removeAllViews()
            }
            createEntryView(requireContext(), model).let { card ->
                wrapOnboardingPill(
                    content = card,
                    heightPx = onboardingCategoryBubbleHeightPx(),
                    marginStartPx = if (onboardingQueryContainer.childCount > 0) {
                        // Start margin only when other pills exist.
                        onboardingCategoryBubbleGapPx() - onboardingPillShadowBlurPx() * 2
                    } else {
                        0
                    },
                    marginBottomPx = -onboardingPillShadowBottomPadPx(),
                ).also { wrapper -> wrapper.contentDescription = model.contentLabel }.apply {
                    setOnClickListener {
                        homeEntryAnalytics.bindEntry(
                            entry = model,
                            component = SceneResult.homeAgentComponentName(SourcingBase.getInstance().getRuntimeContext().isAccioCnApp()),
                            linkType = viewModel.linkType.value.name,
                            scope = viewModel.promotionContextKey().orEmpty(),
                            agent = selectedAgent?.id.orEmpty(),
                        )
                        homeEntryAnalytics.onEntryClicked(this)
                        // A click re-resolves from the latest snapshot and acts only if it is
                        // still this entry.
                        val latest = viewModel.promotionSnapshot.value
                            ?.takeIf { isLoggedIn() && it.context == viewModel.promotionContextKey() }
                            ?: return@setOnClickListener
                        val resolvedEntry = AgentSelector.resolveEntry(
                            latest.config.entries,
                            selectedAgent,
                            viewModel.agents.value,
                        )
                        if (resolvedEntry != model) return@setOnClickListener
                        val target = AgentSelector.findAgentByKey(model.agentKey, viewModel.agents.value)
                        if (target != null) {
                            applySelectedHomeAgent(target, viewModel.linkType.value)
                        }
                    }
                    // The entry goes first.
                    onboardingQueryContainer.addView(this, 0)
                }
            }
        }
    }
    internal fun renderConversationOptionEntry(
        catalog: AccioWorkConversationOptionsCatalog?,
        selectedOption: AccioWorkConversationOption?,
    ) {
        // Deferred during scrolls.
        if (deferCarouselRenderIfNeeded()) return
        val shadow = conversationOptionShadow ?: return
        val title = conversationOptionTitle(catalog, selectedOption)
            .takeIf { AgentTypeSupport.supportsConversationOptions(displayedHomeAgent().agentType) }
        val nextVisibility = if (title == null) android.view.View.INVISIBLE else android.view.View.VISIBLE
        shadow.visibility = nextVisibility.also {
            // A visibility change starts a content transition.
            if (shadow.visibility != it) beginHomeContentTransition()
        }

        if (title != null) bindConversationOptionBadge(
            shadow,
            title = title,
            logoOptionId = selectedOption?.id,
        )
    }
    internal fun renderLinkType(
        linkType: RcLinkType,
        bypassSandbox: Boolean = viewModel.bypassSandboxFlow.value,
    ) {
        if (view == null) return
        // The guide updates on a later frame.
        view?.post {
            updateEnvironmentGuide()
        }
        // Only for the current link type, with a bar.
        if (!this::composeBar.isInitialized || linkType != viewModel.linkType.value) return
        val readiness = viewModel.readinessOf(linkType)
        val loggedIn = isLoggedIn()
        bindHeaderEnvironment(readiness)
        // 权限模式入口只在已登录、非 VPS 且环境就绪时展示
        val permissionItem = if (!loggedIn || linkType == RcLinkType.VPS || readiness.phase != LinkReadinessPhase.READY) {
            null
        } else {
            ComposeExtraItem(
                ComposeExtraAction.PERMISSION_MODE,
                getString(
                    if (bypassSandbox) R.string.work_full_access_short
                    else R.string.work_default_permission_short
                ),
                if (bypassSandbox) R.drawable.ic_work_permission_full
                else R.drawable.ic_work_permission_default,
                ContextCompat.getColor(requireContext(), R.color.accio_on_secondary),
                enabled = true,
            )
        }
        // Extra bar state with the permission item or null.
        composeBar.setExtraBarState(ComposeExtraBarState(true, null, null, permissionItem))
    }

    internal fun renderOnboardingForCurrentAgent() {
        // Deferred during scrolls.
        if (deferCarouselRenderIfNeeded()) return

        beginHomeContentTransition()
        val preview = displayedHomeAgent()
        val rootView = view ?: return
        applyHomeTitleLayout(rootView, preview)
        val config = AgentHomeSelector.resolveAgentConfig(preview, onboardingConfig)
        val agentKey = AgentHomeSelector.getAgentIdOrDefault(preview)
        // The first render for an agent key forces a refresh.
        val firstRecommendation = lastRecommendationAgentKey != agentKey
        lastRecommendationAgentKey = agentKey
        // Example identity "true:VPS:w1:agentA"; a change resets onboarding state, exposures and
        // the category.
        val identity = "${isLoggedIn()}:${viewModel.linkType.value}:${viewModel.homeScopeKey()}:${preview?.id ?: "accio"}"
        val identityChanged = onboardingAgentIdentity != identity
        if (identityChanged) {
            previewQueryPluginIds = emptySet()
            onboardingAgentIdentity = identity
            onboardingGeneration += 1L
            pendingOnboardingReference = null
            onboardingExposureKey = null
            recommendedExposureKey = null
            onboardingStateExposureKey = null
            PendingReferenceStore.clearPending()
            clearOnboardingCategory()
        }
        // Redesigned layout when the config has items.
        val nextRedesignedLayout = AgentHomeSelector.hasConfigItems(config)
        val layoutChanged = usesRedesignedAgentLayout != nextRedesignedLayout
        applyAgentLayout(nextRedesignedLayout)
        // Old layout: the description shows when it has text.
        if (!nextRedesignedLayout && ::agentDesc.isInitialized) {
            agentDesc.visibility = if (agentDesc.text.isNullOrBlank().not()) View.VISIBLE else View.GONE
        }

        val nextCategories = config.queries
        val nextOptions = config.options
        // Category or option changes rebuild the pills; a category change also clears the
        // selection unless the identity change already did.
        val categoriesChanged = nextCategories != onboardingCategories || nextOptions != onboardingOptions
        if (categoriesChanged) {
            if (!identityChanged && nextCategories != onboardingCategories) {
                clearOnboardingCategory()
            }
            onboardingCategories = nextCategories
            onboardingOptions = nextOptions
            // Pills are rebuilt only when something will show.
            if (onboardingCategories.isNotEmpty() || onboardingOptions.isNotEmpty() || homeAgentEntry != null) {
                onboardingQueryContainer.removeAllViews()
                onboardingOptions.forEach { option -> onboardingQueryContainer.addView(createOnboardingOptionTab(option)) }
                onboardingCategories.forEachIndexed { index, category ->
                    onboardingQueryContainer.addView(
                        createOnboardingTab(category, index, index == onboardingCategories.lastIndex),
                    )
                }
            }
        }
        renderHomeAgentEntry()

        val nextRecommendationCategories = config.queries
        // One extra row when a refresh row applies.
        val refreshSlot = if (shouldShowRecommendedRefresh(config.queries.flatMap { it.samples }, firstBindingProvider() != null)) 1 else 0
        // The rendered rows no longer match the displayed samples plus the optional refresh row.
        val inventoryChanged = displayedRecommendedQueries.isNotEmpty() &&
            recommendedQueryContainer.childCount != displayedRecommendedQueries.size + refreshSlot
        val needsRecommendedRefresh =
            firstRecommendation || layoutChanged || inventoryChanged ||
                nextRecommendationCategories != recommendationCategories
        // Refreshes on first render, layout change, row count mismatch or new categories; also
        // when committing a cached preview or when samples exist without rows.
        if (needsRecommendedRefresh) {
            recommendationCategories = nextRecommendationCategories
            refreshRecommendedQueries(false)
        } else if (agentCarousel.isCommittingSelection && carouselContents.containsKey(preview?.id)) {
            recommendationCategories = nextRecommendationCategories
            refreshRecommendedQueries(false)
        } else if (
            nextRecommendationCategories.any { it.samples.isNotEmpty() } &&
            recommendedQueryContainer.childCount == 0
        ) {
            recommendationCategories = nextRecommendationCategories
            refreshRecommendedQueries(false)
        }
        renderStoreBindingGuide(config)
        updateOnboardingVisibility()
    }
    private fun renderStoreBindingGuide(config: AgentConfig) {
        val rootView = view ?: return
        val button = rootView.findViewById<View>(R.id.accio_work_bind_store) ?: return
        // The bind guide follows the provider, and the help prompt uses the matching text.
        val provider = firstBindingProvider()
        val queries = usesRedesignedAgentLayout && displayedRecommendedQueries.isNotEmpty()
        val description = agentDesc.visibility == View.VISIBLE
        positionStoreBindingGuide(button, queries, description)
        button.visibility = if (provider != null) View.VISIBLE else View.GONE
        view?.findViewById<TextView>(R.id.accio_work_help_prompt)?.text = config
            .helpText(provider != null)
            .ifEmpty { getString(R.string.work_onboarding_help_title) }
    }
    private fun requestDailyCreditsBannerIfNeeded() {
        // Blocked for the session once dismissed.
        if (isDailyCreditsBannerDismissedInSession) return

        val accountId = mobileBindAccountId()
        // No account: clear and hide.
        if (accountId.isBlank()) {
            pendingDailyCreditsPanel = null
            pendingPromotionNotice = null
            hideDailyCreditsBanner()
            return
        }
        // Waits for a visible home and, when prompts are suppressed, a passed gate.
        if (!isDailyCreditsHomeVisible() || (
                MobileBindPolicy.isPromptSuppressed(context) &&
                    !mobileBindGateState.isPassedAccountId(accountId)
                )
        ) {
            return
        }

        // Content already showing means nothing to do.
        if (dailyCreditsBanner.visibility == View.VISIBLE &&
            (displayedDailyCreditsPanel != null || displayedPromotionNotice != null)
        ) return

        (displayedPromotionNotice ?: pendingPromotionNotice)?.let {
            // A notice is shown before a panel.
            showPromotionNoticeBanner(it)
            return
        }
        (displayedDailyCreditsPanel ?: pendingDailyCreditsPanel)?.let {
            showDailyCreditsBanner(it)
            return
        }
        // One request per visibility span and account.
        if (dailyCreditsVisibilityAccountId == accountId ||
            dailyCreditsRequestAccountId != null
        ) return

        // New generation; both account fields mark the request.
        val generation = dailyCreditsRequestGeneration + 1L
        dailyCreditsRequestGeneration = generation
        dailyCreditsVisibilityAccountId = accountId
        dailyCreditsRequestAccountId = accountId
        TaskFactory.forSupportFragmentJob(this) { dynamicCopyRepository.loadCopies() }
            .onSuccess { result ->
                if (dailyCreditsRequestAccountId == accountId) dailyCreditsRequestAccountId = null
                if (!canApplyDailyCreditsResult(generation, accountId)) return@onSuccess
                applyPromotionTopRight(result.topRightPromotion)
                val promotionNotice = result.subscriptionNotice
                val panel = result.freeCreditsPanel
                // A notice beats a panel; the recursive call shows it.
                if (promotionNotice != null) {
                    pendingDailyCreditsPanel = null
                    pendingPromotionNotice = promotionNotice
                    requestDailyCreditsBannerIfNeeded()
                } else if (panel != null) {
                    pendingPromotionNotice = null
                    pendingDailyCreditsPanel = panel
                    requestDailyCreditsBannerIfNeeded()
                } else {
                    pendingDailyCreditsPanel = null
                    pendingPromotionNotice = null
                    hideDailyCreditsBanner()
                }
            }
            .onError {
                if (dailyCreditsRequestAccountId == accountId) dailyCreditsRequestAccountId = null
                if (canApplyDailyCreditsResult(generation, accountId)) {
                    pendingDailyCreditsPanel = null
                    pendingPromotionNotice = null
                    hideDailyCreditsBanner()
                }
                // The error message is returned to the task.
                it?.message
            }.execute()
    }
    private fun requireLoginForHomeAction(scene: String): Boolean {
        // Guests are sent to sign-in.
        if (isLoggedIn()) return true
        openWorkHomeSignIn(scene)
        return false
    }
    private fun resetExhibitionState() {
        // Cancels jobs and clears options, caches and trackers.
        pendingExhibitionSrcJob?.cancel()
        pendingExhibitionSrcJob = null
        pendingOptionSubmitPollJob?.cancel()
        pendingOptionSubmitPollJob = null
        selectedConversationOption = null
        pendingOptionSubmit = null
        exhibitionCoordinator.reset()
        ConversationOptionsCache.clear()
        SessionTracker.reset()
        LinkTracker.current = null
        conversationOptionShadow?.visibility = View.INVISIBLE
    }
    private fun resetMobileBindGate() {
        // Cancels jobs and resets the gate fully.
        mobileBindCheckJob?.cancel()
        mobileBindCheckJob = null
        mobileBindActionJob?.cancel()
        mobileBindActionJob = null
        mobileBindGateState = MobileBindHomeGateState()
        mobileBindVerifyToken = null
        pendingMobileBindAccountId = null
        mobileBindPresentRounds = 0
        mobileBindPresentTicks = 0
        hasPendingMobileBindRecheck = false
        view?.removeCallbacks(mobileBindPresentPoll)
        mobileBindSheet?.dismiss()
        mobileBindSheet = null
    }
    internal fun resolveHeaderButtonState(
        subscriptionInfo: MembershipInfo?,
        isTeamSpace: Boolean,
    ): HomeGuideState {
        // Login, subscription switch and snapshot decide the guide.
        val isLoggedIn = MemberInterface.getInstance().isLoggedIn()
        val hasWorkPro = isSubscriptionEnabled()
        val snapshot = subscriptionInfo?.toWorkHomeSubscriptionSnapshot(isTeamSpace)
        return GuideStateResolver.resolveGuide(
            hasAccountLogin = isLoggedIn,
            subscriptionEnabled = hasWorkPro,
            subscription = snapshot,
            defaultGuideText = getString(R.string.work_home_upgrade),
        )
    }

    private fun setDisplayedPluginIds(ids: List<String>) {
        // The agent draft when an agent is selected, else preview ids.
        homeAgentPresentation().selectedId?.let { id -> viewModel.setHomePluginDraftIds(id, ids) } ?: run {
            previewQueryPluginIds = ids.toSet()
        }
    }
    private fun scheduleOnboardingReloadWhenAccountReady() {
        // Needs a view lifecycle owner; polls 40 × 250 ms for an account id, then reloads
        // onboarding.
        val host = viewLifecycleOwnerLiveData.value ?: return
        onboardingAccountReadyJob?.cancel()
        onboardingAccountReadyJob = host.lifecycleScope.launch {
            repeat(40) {
                if (!isAdded) return@launch
                val accountId = AccountSession.instance.accountId
                if (!accountId.isNullOrBlank()) {
                    viewModel.reloadOnboarding()
                    renderOnboardingForCurrentAgent()
                    return@launch
                }
                delay(250L)
            }
        }
    }
    internal fun resolvePendingOnboardingPlugin(plugins: List<ComposePluginItem>, allowFailure: Boolean) {
        val pending = pendingOnboardingReference ?: return
        // A stale reference, or another agent or link: ignored.
        if (pending.generation != onboardingGeneration ||
            pending.agentId != displayedHomeAgent().id || pending.linkType != viewModel.linkType.value
        ) {
            return
        }
        val pluginCode = pending.pluginCode ?: return
        val plugin = SkillPluginLookup.findPlugin(pluginCode, plugins)
        // A final miss records the error and continues with skills.
        if (plugin == null) {
            if (!allowFailure) return
            displayedHomeAgent().id
            Objects.toString(viewModel.linkType.value)
            plugins.size
            val failureCode = pending.resolutionErrorCode ?: "plugin_not_found"
            // Clearing the plugin code lets the skill step go on without the plugin.
            pendingOnboardingReference = pending.copy(pluginCode = null, resolutionErrorCode = failureCode)
            homeAgentPresentation().selectedId?.let { agentId ->
                viewModel.refreshSkills(agentId) { latest ->
                    resolvePendingOnboardingSkill(latest, true)
                }
            }
            val cachedSkills = homeAgentPresentation().selectedId?.let { agentId -> viewModel.mergedSkills(agentId) }
            resolvePendingOnboardingSkill(cachedSkills ?: emptyList(), false)
            return
        }
        // Adds the plugin to displayed ids; ownership only if newly added and not required.
        val preservedPluginIds = displayedPluginIds().toSet()
        val alreadyShown = plugin.id in preservedPluginIds
        val updatedPluginIds = preservedPluginIds + plugin.id
        setDisplayedPluginIds(updatedPluginIds.toList())
        val completedAgentOwnedPluginIds = displayedHomeAgent().requiredPluginIds.orEmpty().toHashSet()
        onboardingOwnedPlugin = if (alreadyShown || plugin.id in completedAgentOwnedPluginIds) {
            null
        } else {
            OnboardingOwnedPlugin(
                id = plugin.id,
                agentId = pending.agentId,
                linkType = pending.linkType,
            )
        }
        // Resolved: the reference updates, the bar shows the plugin, skills follow.
        pendingOnboardingReference = pending.copy(pluginCode = null, resolvedPlugin = plugin)
        composeBar.applyOnboardingContent(pending.queryText, pending.skillId?.let { skillForOnboardingApply(it) }, plugin)
        composeBar.setReferencedPlugins(plugins.filter { it.id in updatedPluginIds })
        resolvePendingOnboardingSkill(emptyList(), false)
        homeAgentPresentation().selectedId?.let { agentId ->
            viewModel.refreshSkills(agentId) { resolvePendingOnboardingSkill(it, true) }
            resolvePendingOnboardingSkill(viewModel.mergedSkills(agentId), false)
        }
    }
    internal fun resolvePendingOnboardingSkill(skills: List<Skill>, allowFailure: Boolean) {
        val pending = pendingOnboardingReference ?: return
        // Only for the current reference with no plugin pending.
        if (pending.generation != onboardingGeneration ||
            pending.agentId != displayedHomeAgent().id || pending.linkType != viewModel.linkType.value || pending.pluginCode != null
        ) {
            return
        }
        // No skill: finish, resolved unless one was requested.
        val skillId = pending.skillId ?: run {
            composeBar.applyOnboardingContent(pending.queryText, null, pending.resolvedPlugin)
            finishPendingOnboarding(pending, skillResolved = !pending.skillRequested)
            return
        }
        // Looks up cached skills for the selected agent.
        val cached = homeAgentPresentation().selectedId?.let { agentId -> viewModel.mergedSkills(agentId) }.orEmpty()
        val skill = SkillPluginLookup.findSkill(skillId, cached)
        if (skill != null) {
            composeBar.applyOnboardingContent(pending.queryText, skill, pending.resolvedPlugin)
            finishPendingOnboarding(pending, skillResolved = true)
            return
        }
        // A non-final miss keeps waiting.
        if (!allowFailure) return
        displayedHomeAgent().id
        Objects.toString(viewModel.linkType.value)
        skills.size
        // A final miss reports skill_not_found unless an earlier error exists.
        val skillCode = pending.resolutionErrorCode ?: "skill_not_found"
        composeBar.applyOnboardingContent(
            pending.queryText,
            skillForOnboardingApply(skillId),
            pending.resolvedPlugin
        )
        finishPendingOnboarding(pending.copy(resolutionErrorCode = skillCode), skillResolved = false)
    }
    private fun schedulePendingMobileBindPresent() {
        if (pendingMobileBindAccountId == null) return
        // At most 3 rounds are scheduled. Each round polls every 250 ms for up to 40 ticks, about
        // 10 s.
        if (mobileBindPresentRounds >= 3) return
        mobileBindPresentRounds += 1
        mobileBindPresentTicks = 0
        val rootView = view ?: return
        rootView.removeCallbacks(mobileBindPresentPoll)
        rootView.postDelayed(mobileBindPresentPoll, 250L)
    }
    private fun scheduleDailyCreditsBannerRequest() {
        // Restarts the readiness round on the root.
        val root = dailyCreditsWindowFocusRoot ?: return
        root.removeCallbacks(dailyCreditsReadinessRetry)
        dailyCreditsReadinessRetryCount = 0
        root.post(dailyCreditsReadinessRetry)
    }
    private fun retryDailyCreditsWhenReady() {
        // Up to 60 retries.
        if (dailyCreditsReadinessRetryCount >= 60) return
        dailyCreditsReadinessRetryCount += 1
        dailyCreditsWindowFocusRoot?.postDelayed(dailyCreditsReadinessRetry, 250L)
    }
    private fun samplePositionList(displayed: List<OnboardingSample>, pool: List<OnboardingSample>): String =
        displayed.joinToString("|") { sample -> pool.indexOf(sample).toString() }
    internal fun selectCarouselAgent(candidate: AgentVO, source: String, preview: Boolean): Boolean {
        val linkType = viewModel.linkType.value
        // Account agents only for non-anonymous logins.
        val canUseAccountAgents = isLoggedIn() && !AccioWorkRuntime.sessionStateFlow.value.isAnonymous
        val accountAgent = if (canUseAccountAgents) viewModel.findInstalledAgent(candidate.id) else null
        // An uninstalled candidate becomes a preview.
        if (accountAgent == null) {
            val listedAgent = if (canUseAccountAgents) {
                viewModel.visibleAgents().firstOrNull { it.id == candidate.id }
            } else {
                null
            }
            // A non-preview unlisted agent is rejected.
            if (!preview && listedAgent == null) return false
            // Listed agents usable on this link are remembered.
            if (listedAgent != null && (linkType != RcLinkType.VPS || !AgentConfigChecker.isMobileUnavailable(listedAgent))) {
                viewModel.rememberAgentSelection(listedAgent.id)
            }
            if (displayedHomeAgent().id != candidate.id) {
                viewModel.refreshSkills(candidate.id)
            }
            previewHomeAgent = candidate
            previewHomeAgentIsLocalDefault = listedAgent == null
            previewHomeAgentScope = homePreviewScope()
            renderAgent()
            return true
        }
        // Mobile-unavailable VPS agents show a desktop guide once and stay unselected.
        if (linkType == RcLinkType.VPS && AgentConfigChecker.isMobileUnavailable(accountAgent)) {
            if (carouselDesktopGuide == null) {
                val guide = CarouselDesktopGuide(
                    this,
                    accountAgent,
                    { carouselDesktopGuide = null },
                    {
                        if (isAdded && view != null) {
                            showEnvironmentSheet()
                        }
                    }
                )
                guide.show()
                carouselDesktopGuide = guide
            }
            return false
        }
        // The installed agent is selected.
        applySelectedHomeAgent(accountAgent, linkType, source)
        return true
    }
    private fun sendMobileBindCode(sheet: WorkMobileBindDialog, countryCode: String, mobile: String) {
        // One action at a time.
        if (mobileBindActionJob?.isActive == true) return
        val repository = mobileBindRepository ?: return
        val startedAt = SystemClock.elapsedRealtime()
        mobileBindActionJob = viewLifecycleOwner.lifecycleScope.launch {
            runSendMobileBindCode(startedAt, countryCode, sheet, repository, mobile)
        }
    }
    internal fun setHomePromotionVisitActive(value: Boolean) {
        viewModel.refreshPending = value
    }
    internal fun setHomePromotionShownThisVisit(value: Boolean) {
        viewModel.restoreDone = value
    }
    private fun setPendingAttributedHomeSelection(value: AgentHomeSelector.AttributedHomeSelection?) {
        viewModel.pendingSelection = value
    }
    private fun resumePendingSubmitIfReady() {
        val pending = pendingSubmit ?: return
        // Resumes only when resumed, with a session and a prepared home.
        if (!isResumed || !isAdded || view == null) return
        if (!hasSessionForSubmit() || !isHomePreparedForResume()) return
        viewModel.onHomeVisible()
        // Changed text drops the pending submit.
        if (composeBar.buildFinalQuery() != pending.question) {
            pendingSubmit = null
            pendingResumeRetryCount = 0
            return
        }
        pendingSubmit = null
        pendingResumeRetryCount = 0
        Objects.toString(viewModel.linkType.value)
        submit(pending.question, pending)
    }
    private fun resumePendingOptionSubmitIfReady() {
        val pending = pendingOptionSubmit ?: return
        // Expired after 5 min, changed link or agent, or changed text: discarded.
        val reason = when {
            SystemClock.elapsedRealtime() - pending.createdAtMs > 300_000L -> "expired"
            pending.linkType != viewModel.linkType.value -> "link_type_changed"
            pending.agentId != (selectedAgent?.id ?: "") -> "agent_changed"
            composeBar.buildFinalQuery() != pending.question -> "text_changed"
            else -> null
        }
        if (reason != null) {
            pendingOptionSubmit = null
            // exhibition 自动 submit 丢弃原因
            DplLogger.logInfo(
                "AccioWork-Fragment",
                "[AW_EXHIBITION] submit_deferred_discarded reason=$reason"
            )
            return
        }
        if (!isResumed || view == null) return
        // Waits while options are still cached.
        if (exhibitionCoordinator.hasCachedOptions()) return
        pendingOptionSubmit = null
        // exhibition 卡片已授权，自动 submit option query
        DplLogger.logInfo("AccioWork-Fragment", "[AW_EXHIBITION] submit_resumed reason=options_authorized")
        submit(pending.question)
    }
    private fun shouldHideContentAboveCategoryBar(): Boolean {
        // Voice UI keeps content; the category list or keyboard hides it.
        if (isHomeVoiceInputVisible) return false
        if (isShowingCategoryQueryList()) return true
        return isHomeKeyboardVisible()
    }

    private fun shouldHidePersonalSubscriptionEntry(): Boolean {
        // A team PC hides personal entries.
        val rcLinkType = viewModel.linkType.value
        val workspace = AccioWorkRuntime.currentWorkspace
        return GuideStateResolver.isTeamPcActive(rcLinkType == RcLinkType.PC, workspace?.isTeamSpace == true)
    }
    private fun shouldShowRecommendedRefresh(recommendedSamples: List<Sample>, isUnbound: Boolean): Boolean {
        // Refresh needs no unbound provider and more than 3 distinct samples: 4 show it, 3 do not.
        return !isUnbound && SampleSelector.dedupeSamples(recommendedSamples).size > 3
    }
    private fun showAgentSwitcher() {
        val linkType = viewModel.linkType.value
        // Agents refresh while the switcher opens.
        viewModel.refreshAgents()
        val agents = orderedHomeSwitcherAgents()
        UtTrackManager.trackExposure(
            name = ":::accio_message.agent_panel_exp",
            extraParam = mapOf(
                "entrySource" to "home",
                "agentCount" to agents.size.toString(),
                "agentNameList" to trackingList(agents.map { it.name }),
                "agentTypeList" to trackingList(agents.map { it.agentType ?: "" }),
                "selectedAgentId" to selectedAgent?.id.orEmpty(),
                "rcLinkType" to linkType.name,
            ),
        )
        AgentSwitcherBottomSheetFragment.open(
            fm = parentFragmentManager,
            currentAgentId = onboardingAgent()?.id.orEmpty(),
            linkType = linkType,
            restrictUnavailableVpsAgents = true,
            onConnectComputer = { if (isAdded && view != null) showEnvironmentSheet() },
            homeOrder = HomeSwitcherAgentsRef(this),
            onPicked = { agent ->
                if (linkType == viewModel.linkType.value) {
                    viewModel.findInstalledAgent(agent.id)?.let { installed ->
                        applySelectedHomeAgent(installed, linkType, "switch_panel")
                    }
                }
            },
        )
    }
    private fun showConversationOptionSheet() {
        // Needs a cached catalog; picks apply only for the same scope.
        val catalog = exhibitionCoordinator.cachedCatalog ?: return
        exhibitionCoordinator.reselectScheduledOption()
        val scope = exhibitionCoordinator.cachedScope
        if (exhibitionCoordinator.hasCachedOptions()) {
            DplLogger.logInfo(TAG, "[AW_EXHIBITION] options_sheet_open source=cached")
        }
        val selectedId = selectedConversationOption?.id
        ConversationOptionSheetFragment.show(
            fm = parentFragmentManager,
            title = catalog.label,
            options = exhibitionCoordinator.getDisplayOptions(),
            selectedOptionId = selectedId.orEmpty(),
            onPicked = { option ->
                if (isAdded && view != null && exhibitionCoordinator.isPickValid(scope, option)) {
                    exhibitionCoordinator.selectOption(option, selectedId)
                }
            },
        )
    }
    private fun showDailyCreditsBanner(panel: DailyCreditsPanel) {
        // Was visible unless dismissing; a running dismissal is cancelled.
        val bannerWasVisible = dailyCreditsBanner.visibility == View.VISIBLE && !isDailyCreditsBannerDismissing
        if (isDailyCreditsBannerDismissing) {
            cancelDailyCreditsBannerAnimation()
        }
        dailyCreditsTitle.text = buildDynamicCopyRichText(panel.titleSegments)
        dailyCreditsSubtitle.text = buildDynamicCopyRichText(panel.subtitleSegments)
        // Subtitle hidden when empty; action hidden for panels.
        dailyCreditsSubtitle.isVisible = panel.subtitle.isNotEmpty()
        dailyCreditsIcon.setImageResource(R.drawable.work_ic_money_funds)
        panel.iconUrl?.let { dailyCreditsIcon.load(it) }
        dailyCreditsAction.isVisible = false
        dailyCreditsAction.setOnClickListener(null)
        pendingDailyCreditsPanel = null
        displayedDailyCreditsPanel = panel
        displayedPromotionNotice = null
        dailyCreditsBanner.isVisible = true
        dailyCreditsBanner.bringToFront()
        // Transparent while content above the bar is hidden.
        dailyCreditsBanner.alpha = if (shouldHideContentAboveCategoryBar()) 0f else 1f
        dailyCreditsBanner.isEnabled = dailyCreditsBanner.alpha > 0.01f
        // Appearance and exposure only for a newly shown banner.
        if (!bannerWasVisible) {
            isDailyCreditsBannerAppearancePending = true
        }
        updateDailyCreditsBannerAppearance()
        updateDailyCreditsBannerAutoDismiss()
        if (!bannerWasVisible) {
            trackDailyCreditsExposure(panel)
        }
    }
    private fun showEnvironmentSheet() {
        // Login first, then completes the guide and shows the sheet.
        if (requireLoginForHomeAction("environment")) {
            completeEnvironmentGuide()
            environmentController?.show()
        }
    }
    private fun showEventpackTicketSheet(sourcePage: String): Boolean {
        val fragmentManager = childFragmentManager
        // One ticket sheet at a time; login required.
        if (fragmentManager.findFragmentByTag(EVENTPACK_TICKET_SHEET_TAG) != null) return false
        if (!MemberInterface.getInstance().isLoggedIn()) {
            openWorkHomeSignIn(sourcePage)
            return false
        }

        // Loaded by class name; failure shows a toast.
        val sheet = runCatching {
            fragmentManager.fragmentFactory.instantiate(
                requireContext().classLoader,
                "com.galnetra.android.home.eventpack.EventpackTicketsBottomSheet",
            ) as DialogFragment
        }.getOrNull() ?: run {
            Toast.makeText(requireContext(), R.string.work_eventpack_ticket_unavailable, Toast.LENGTH_SHORT).show()
            return false
        }

        sheet.show(fragmentManager, EVENTPACK_TICKET_SHEET_TAG)
        return true
    }
    internal fun showPcSpaceMismatchIfNeeded() {
        // Only on the PC link, resumed, with no dialog showing.
        if (!isAdded || !isResumed || viewModel.linkType.value != RcLinkType.PC) return
        if (pcSpaceGuide?.isShowing == true) return
        val runtime = AccioWorkRuntime
        val notice = runtime.activeNotice
        if (notice == null) {
            shownPcSpaceMismatch = null
            return
        }
        val state = runtime.sessionStateFlow.value
        // A notice for another account or device, or already handled, is skipped.
        if (notice.accountId != state.accountId ||
            notice.deviceId != runtime.pcManager.getTargetDeviceId() ||
            notice == shownPcSpaceMismatch
        ) return
        shownPcSpaceMismatch = notice
        // 空间名依次取：快照里的团队名、已加载团队列表中同 ID 的团队、个人空间
        val teamName = notice.snapshotValue()?.teamName ?: run {
            val team = state.availableTeams.firstOrNull { it.teamId == notice.snapshotValue()?.identity?.teamId }
            if (team != null) {
                team.teamName
            } else {
                notice.snapshotValue()?.identity
                    ?.takeIf { it.teamId == null }
                    ?.let { getString(R.string.work_space_personal_label) }
            }
        }
        val workspaceDisplayName = if (teamName != null) {
            getString(R.string.work_space_pc_mismatch, teamName)
        } else {
            getString(R.string.work_space_pc_mismatch_unknown)
        }
        val target = notice.snapshotValue()?.identity
        // 目标空间为个人空间，或目标团队在已加载的团队列表中
        val isTargetAvailable = target != null
            && (target.teamId == null || state.availableTeams.any { it.teamId == target.teamId })
        // Non-initial or unavailable targets are cleared without a dialog.
        if (!notice.initial || !isTargetAvailable) {
            runtime.clearNotice(notice)
            return
        }
        runtime.clearNotice(notice)
        val targetIo = target?.let { SpaceTelemetry.instance.spaceKind(it.teamId) } ?: "unknown"
        pcSpaceGuide = PcSpaceMismatchDialog(
            requireContext(),
            workspaceDisplayName,
            targetIo,
            { AccioWorkSpaceActivity.launch(requireContext(), false, "pc_mismatch") },
        ).also { guide ->
            guide.setOnDismissListener { pcSpaceGuide = null }
            guide.show()
        }
    }

    private fun showPromotionNoticeBanner(notice: PromotionNotice) {
        // Like showDailyCreditsBanner, but with an action button routing to the notice URL.
        val wasVisible = dailyCreditsBanner.isVisible && !isDailyCreditsBannerDismissing
        if (isDailyCreditsBannerDismissing) {
            cancelDailyCreditsBannerAnimation()
        }
        dailyCreditsTitle.text = buildDynamicCopyRichText(notice.titleSegments)
        dailyCreditsSubtitle.text = buildDynamicCopyRichText(notice.subtitleSegments)
        dailyCreditsSubtitle.isGone = notice.subtitle.isEmpty()
        dailyCreditsIcon.setImageResource(R.drawable.work_ic_money_funds)
        notice.iconUrl?.let { dailyCreditsIcon.load(it) }
        dailyCreditsAction.isGone = notice.buttonText.isEmpty()
        dailyCreditsAction.text = notice.buttonText
        dailyCreditsAction.setOnClickListener {
            val activity = activity ?: return@setOnClickListener
            val campaignId = notice.campaignId
            UtTrackManager.trackClick(
                ":::accio_page.promo_banner_clk",
                mapOf("campaignId" to (campaignId ?: ""))
            )
            RouteConfig.getInstance().getRouter().jumpPage(activity, notice.actionUrl)
        }
        pendingPromotionNotice = null
        pendingDailyCreditsPanel = null
        displayedDailyCreditsPanel = null
        displayedPromotionNotice = notice
        dailyCreditsBanner.isVisible = true
        dailyCreditsBanner.bringToFront()
        dailyCreditsBanner.alpha = if (shouldHideContentAboveCategoryBar()) 0f else 1f
        dailyCreditsBanner.isEnabled = dailyCreditsBanner.alpha > 0.01f
        if (!wasVisible) {
            isDailyCreditsBannerAppearancePending = true
        }
        updateDailyCreditsBannerAppearance()
        updateDailyCreditsBannerAutoDismiss()
        if (!wasVisible) {
            val campaignId = notice.campaignId
            UtTrackManager.trackExposure(
                ":::accio_page.promo_banner_exp",
                mapOf("campaignId" to (campaignId ?: ""))
            )
        }
    }
    private fun showSkillPanel(query: String) {
        if (!::skillPanelController.isInitialized) {
            return
        }
        // Exposure only when newly shown.
        val wasShowing = skillPanelController.isPopupShowing()
        val agentId = selectedAgent?.id.orEmpty()
        // Without an agent, an empty panel.
        if (WorkStringUtils.isBlank(agentId)) {
            latestSkillQuery = query
            skillPanelController.showSkills(
                composeBar,
                emptyList(),
                query,
                viewModel.linkType.value
            )
            if (!wasShowing) {
                trackSkillPanelExposure(agentId, 0)
            }
            return
        }
        latestSkillQuery = query
        val skills = viewModel.mergedSkills(agentId)
        if (skills.isNotEmpty()) {
            skillPanelController.setSkills(skills)
            skillPanelController.showSkills(
                composeBar,
                skills,
                query,
                viewModel.linkType.value
            )
        } else {
            skillPanelController.showSkills(
                composeBar,
                emptyList(),
                query,
                viewModel.linkType.value
            )
        }
        if (!wasShowing && skillPanelController.isPopupShowing()) {
            trackSkillPanelExposure(agentId, skills.size)
        }
        // Skills refresh after showing.
        viewModel.refreshSkills(agentId)
    }
    private fun skillForOnboardingApply(skillId: String): Skill? {
        // Resolved from the selected agent's merged skills.
        val agentId = homeAgentPresentation().selectedId
        val skills = agentId?.let { viewModel.mergedSkills(it) }
            ?: emptyList()
        return SkillPluginLookup.resolveSkill(skillId, skills)
    }
    // Retries every 500 ms, up to 20 times, until the coordinator applies the pending exhibition source.
    fun startPendingExhibitionSrcRetry() {
        // Repeats up to 20 × 500 ms.
        pendingExhibitionSrcJob?.cancel()
        pendingExhibitionSrcJob = viewLifecycleOwner.lifecycleScope.launch {
            repeat(20) {
                if (!isAdded || view == null) return@launch
                if (exhibitionCoordinator.applyPendingIntent()) return@launch
                delay(500)
            }
        }
    }
    // Polls every 250 ms for up to 40 attempts; a submit still pending afterwards is dropped.
    private fun startPendingOptionSubmitPolling() {
        pendingOptionSubmitPollJob?.cancel()
        pendingOptionSubmitPollJob = viewLifecycleOwner.lifecycleScope.launch {
            repeat(40) {
                delay(250)
                // Stops once submitted or discarded.
                if (pendingOptionSubmit == null) {
                    return@launch
                }
                resumePendingOptionSubmitIfReady()
            }
            // Timeout discards and shows a toast.
            if (pendingOptionSubmit != null) {
                pendingOptionSubmit = null
                DplLogger.logInfo("AccioWork-Fragment", "[AW_EXHIBITION] submit_deferred_discarded reason=poll_timeout")
                context?.let {
                    AccioDPLToast.showText(
                        it,
                        getString(R.string.work_send_failed_retry)
                    )
                }
            }
        }
    }

    private fun submit(
        question: String,
        resumed: PendingSubmit? = null,
    ) {
        // Refused during a carousel scroll.
        if (::agentCarousel.isInitialized && agentCarousel.isScrolling) {
            failPendingTask(question, "agent_switching")
            return
        }
        // Non-blank text, or blank with uploaded attachments, counts as intervention.
        if (question.isBlank()) {
            if (pendingAttachments.any { it.isUploaded }) {
                markAttributionUserIntervention()
            }
        } else {
            markAttributionUserIntervention()
        }
        // No session: store the pending submit and open sign-in.
        if (!hasSessionForSubmit()) {
            failPendingTask(question, "login_required")
            pendingSubmit = resumed ?: PendingSubmit(
                question,
                viewModel.linkType.value,
                displayedHomeAgent(),
                displayedPluginIds(),
                onboardingOwnedPlugin?.id,
            )
            requireLoginForHomeAction("submit")
            return
        }
        if (!question.isBlank() || pendingAttachments.any { it.isUploaded }) {
            val display = homeAgentPresentation()
            // Resumed agent or displayed selection; none means nothing.
            val agent = resumed?.agent ?: display.selected ?: return
            // Local default or resumed submits send the agent type only.
            val useResolvedAgent = resumed != null || display.selectedIsLocalDefault
            val agentId = if (useResolvedAgent) null else agent.id
            // Refused while the space switches.
            if (AccioWorkRuntime.sessionStateFlow.value.isSwitching) {
                failPendingTask(question, "space_switching")
                AccioDPLToast.showText(requireContext(), getString(R.string.work_loading))
                return
            }
            val controller = connectorBindingController
            updateConnectorBindingContext(agent)
            // Snapshots state for the authorization callback.
            val queryAtSubmit = composeBar.buildFinalQuery()
            val attachmentsAtSubmit = pendingAttachments.toList()
            val skillIdsAtSubmit = composeBar.selectedSkillIds()
            val pluginSelectionRevisionAtSubmit = pluginSelectionRevision
            val modelIdAtSubmit = viewModel.selectedModel.value.readId()
            // false means authorization is pending; its callback resubmits only if nothing
            // changed.
            if (
                controller?.ensureAuthorized {
                    // Resume only if nothing changed while authorization was pending.
                    if (isResumed &&
                        isHomeVisibleByHost != false &&
                        composeBar.buildFinalQuery() == queryAtSubmit &&
                        pendingAttachments == attachmentsAtSubmit &&
                        composeBar.selectedSkillIds() == skillIdsAtSubmit &&
                        pluginSelectionRevision == pluginSelectionRevisionAtSubmit &&
                        viewModel.selectedModel.value.readId() == modelIdAtSubmit
                    ) {
                        submit(question, resumed)
                    }
                } == false
            ) {
                return
            }
            // Alibaba selection required: show the entry.
            if (controller?.isAlibabaSelectionRequired() == true) {
                controller.showEntry()
                return
            }
            markAttributionUserIntervention()
            // A device status message blocks.
            val blockedMessage = viewModel.deviceStatusMessage()
            if (blockedMessage != null) {
                failPendingTask(question, "environment_not_ready")
                UtTrackManager.trackCustom(
                    ":::accio_message.send_blocked",
                    mapOf(
                        "errorCode" to "pc_submit_unavailable",
                        "errorType" to "business",
                        "errorStage" to "precheck",
                        "rcLinkType" to viewModel.linkType.value.name,
                    ),
                )
                AccioDPLToast.showText(requireContext(), blockedMessage)
                return
            }
            // The option id only when exhibition is pending and options are not cached.
            val modelOptionId = if (
                !useResolvedAgent &&
                agent.hasConversationOptions == true &&
                exhibitionCoordinator.isPendingIntentFor(agent) &&
                !exhibitionCoordinator.hasCachedOptions()
            ) {
                selectedConversationOption?.id
            } else {
                null
            }
            // Clears pending state before submitting.
            pendingSubmit = null
            pendingOptionSubmit = null
            pendingResumeRetryCount = 0
            viewModel.retryCurrentLink()
            val selectedModel = viewModel.resolveSelectedModel()
            // Final query from the bar, else the question.
            val queryText = composeBar.buildFinalQuery().takeIf { it.isNotBlank() } ?: question
            val uploaded = pendingAttachments.filter { it.isUploaded }.map { it.toAttachment() }
            val chatLaunchId = UUID.randomUUID().toString()
            ChatPageDiagnostics.reportHomeStage(
                launchId = chatLaunchId,
                stage = "home_submit",
                fields = mapOf(
                    "queryLength" to queryText.length.toString(),
                    "rcLinkType" to viewModel.linkType.value.name,
                ),
            )
            UtTrackManager.trackClick(
                ":::accio_message.send_clk",
                mapOf(
                    "chatLaunchId" to chatLaunchId,
                    "queryLength" to queryText.length.toString(),
                    "attachmentCount" to uploaded.size.toString(),
                    "skillCount" to composeBar.selectedSkillIds().size.toString(),
                    "pluginCount" to viewModel.referencedPluginIds.size.toString(),
                    "agentId" to agentId.orEmpty(),
                    "model" to selectedModel.readId(),
                    "rcLinkType" to viewModel.linkType.value.name,
                ),
            )
            // Refreshing is shown while navigating.
            viewModel.cachedSetup?.setRefreshing(true)
            val scopedPluginIds = resumed?.referencedPluginIds ?: displayedPluginIds()
            val explicitPluginBindingId = resumed?.explicitPluginBindingId ?: onboardingOwnedPlugin?.id
            val connectorSelection = controller?.buildSelection()
            val connectorDraftHandoff = controller?.getDraftLabel()
            val navigated = viewModel.submitQuestion(
                question = queryText,
                selectedAgent = agent,
                useAgentTypeOnly = useResolvedAgent,
                homeReferencedPluginIds = scopedPluginIds,
                attachments = uploaded,
                chatLaunchId = chatLaunchId,
                conversationOptionId = modelOptionId,
                onboardingReferenceId = PendingReferenceStore.issueReference(
                    message = queryText,
                    scope = viewModel.agentKey(agentId),
                ),
                connectorSelection = connectorSelection,
                connectorDraftHandoff = connectorDraftHandoff,
                explicitPluginBindingId = explicitPluginBindingId,
            )
            if (!navigated) {
                // Undo the refreshing state when navigation to the chat page fails.
                viewModel.cachedSetup?.setRefreshing(false)
                failPendingTask(question, "navigation_failed")
            }
        }
    }
    private fun syncPreferredAgent() {
        // A saved selection that differs and is present in the agents is applied.
        val target = viewModel.savedSelectedAgentId() ?: return
        if (target != selectedAgent?.id) {
            val selected = viewModel.agents.value.firstOrNull { it.id == target } ?: return
            previewHomeAgent = null
            selectedAgent = selected
            viewModel.applySelection(AgentHomeSelector.HomeSelection(selected))
            viewModel.initializePluginDraft(selected.id)
            renderAgent()
        }
    }
    private fun MembershipInfo.toWorkHomeSubscriptionSnapshot(
        isTeamSpace: Boolean,
    ): HomeSubscriptionSnapshot {
        // Team spaces use member credits.
        return HomeSubscriptionSnapshot(
            isPaidUser = isPaidUser(),
            supportUpgrade = subscription?.supportUpgrade ?: false,
            remainingCredits = if (isTeamSpace) {
                memberAvailableCredits
            } else {
                MemberInterface.getInstance().getRemainingCredits(this)
            },
            guideText = upgradeBtn?.guideText,
        )
    }
    private fun trackDailyCreditsDisappear(
        panel: DailyCreditsPanel,
        reason: String,
    ) {
        BusinessTrackInterface.getInstance().onCustomEvent(
            pageInfo,
            ":::accio_page.daily_credits_disappear",
            TrackMap()
                .addMap("title", panel.title)
                .addMap("subtitle", panel.subtitle)
                .addMap("reason", reason),
        )
    }
    private fun trackDailyCreditsExposure(panel: DailyCreditsPanel) {
        UtTrackManager.trackExposure(
            ":::accio_page.daily_credits_exp",
            mapOf(
                "title" to panel.title,
                "subtitle" to panel.subtitle,
            ),
        )
    }
    private fun trackEnvironmentGuideClick(target: String) {
        if (environmentGuide == null || !composeBar.environmentGuideVisible) {
            return
        }
        UtTrackManager.trackClick(
            ":::accio_input.environment_guide_clk",
            mapOf(
                "pageId" to "accio_work_home",
                "rcLinkType" to viewModel.linkType.value.name,
                "target" to target,
            ),
        )
    }
    private fun trackHomeExposureIfNeeded() {
        if (homeExposureTracked) {
            return
        }
        homeExposureTracked = true
        UtTrackManager.trackExposure(
            ":::accio_page.home_exp",
            mapOf(
                "pageId" to "accio_work_home",
                "entrySource" to "home",
                "homeState" to if (isLoggedIn()) "ready" else "logged_out",
                "rcLinkType" to viewModel.linkType.value.name,
                "agentCount" to viewModel.agents.value.size.toString(),
                "onboardingCount" to onboardingCategories.size.toString(),
                "isLoggedIn" to isLoggedIn().toString(),
            ),
        )
    }
    private fun trackSkillPanelExposure(
        agentId: String,
        skillCount: Int,
    ) {
        UtTrackManager.trackExposure(
            ":::accio_message.skill_panel_exp",
            mapOf(
                "skillCount" to skillCount.toString(),
                "agentId" to agentId,
                "rcLinkType" to viewModel.linkType.value.name,
            ),
        )
    }
    private fun trackingList(values: List<String>): String {
        // Replaces "|" with a fullwidth bar: "a|b" becomes "a｜b", keeping the joined list
        // splittable.
        return values.joinToString(separator = "|") { value ->
            value.replace("|", "｜")
        }
    }
    private fun updateAssistantHeroVisibility(assistantHero: android.view.View) {
        // A keyboard pauses the guide; after a blank tap, a hidden keyboard moves focus.
        val keyboardVisible = isHomeKeyboardVisible()
        if (keyboardVisible) {
            pauseEnvironmentGuide()
        }
        if (!keyboardVisible && pendingBlankTapFocusClear) {
            pendingBlankTapFocusClear = false
            view?.findViewById<android.view.View?>(R.id.accio_work_focus_sink)?.requestFocus()
        }
        if (::composeBar.isInitialized) {
            composeBar.setKeyboardVisible(keyboardVisible)
        }
        if (::onboardingQueryContainer.isInitialized) {
            updateOnboardingVisibility()
        } else {
            // Before views exist, the hero is hidden directly.
            assistantHero.visibility =
                if (shouldHideContentAboveCategoryBar()) View.GONE else View.VISIBLE
        }
    }
    private fun updateAttachment(
        itemId: String,
        transform: (ComposeAttachmentItem) -> ComposeAttachmentItem,
    ) {
        // Replaces by id.
        val index = pendingAttachments.indexOfFirst { it.id == itemId }
        if (index >= 0) {
            pendingAttachments[index] = transform(pendingAttachments[index])
            composeBar.setAttachments(pendingAttachments)
            if (pendingAttachments.isEmpty()) {
                applyAttributionAgentDecisionIfReady()
            }
        }
    }
    internal fun updateCarouselContentPreview(
        from: AgentVO,
        to: AgentVO,
        progress: Float,
    ) {
        val root = view as? ViewGroup ?: return
        val bodyTransition = carouselBodyTransition ?: return
        // Outgoing only if not the displayed agent; incoming only if different.
        val outgoing = if (displayedHomeAgent().id == from.id) {
            null
        } else {
            prepareCarouselContent(from)
        }
        val incoming = if (to.id == from.id) {
            null
        } else {
            prepareCarouselContent(to)
        }
        val queryList = root.findViewById<View>(R.id.accio_work_onboarding_queries)
        val queryTop = queryList.top.toFloat()
        val heroContent = root.findViewById<View>(R.id.accio_work_hero_content)
        val homeContentBounds = HomeAgentContentTransition.boundsInHost(heroContent, heroStack)
        val queryLeft = HomeAgentContentTransition.boundsInHost(queryList, root).left
        // Frames at the home content bounds.
        bodyTransition.setFrames(
            outgoing?.let { bodyPreview(homeContentBounds, it) },
            incoming?.let { bodyPreview(homeContentBounds, it) },
        )

        val barTransition = carouselBarTransition
        // Bar previews at the live bar's position.
        barTransition?.setViews(
            outgoing?.let { barPreview(queryLeft, queryTop, queryList, it) },
            incoming?.let { barPreview(queryLeft, queryTop, queryList, it) },
        )
        bodyTransition.update(progress)
        barTransition?.update(progress)

        val heading = root.findViewById<View>(R.id.accio_work_home_heading)
        val headingBounds =
            HomeAgentContentTransition.boundsInHost(heading, heading.parent as ViewGroup)
        carouselHeadingTransition?.setViews(
            outgoing?.let { headingPreview(headingBounds, it) },
            incoming?.let { headingPreview(headingBounds, it) },
        )
        carouselHeadingTransition?.update(progress)
    }

    /** The body frame of a prepared carousel content, placed at the home content bounds. */
    private fun bodyPreview(bounds: RectF, content: CarouselContent): Pair<HomeAgentContentTransition.Frame, RectF> =
        content.body to bounds

    /** The prepared onboarding bar of a carousel content, placed where the live query list sits; none without a bar. */
    private fun barPreview(left: Float, top: Float, queryList: View, content: CarouselContent): Pair<View, RectF>? =
        content.categories?.let { it to RectF(left, top, left + queryList.width, top + queryList.height) }

    /** The prepared heading of a carousel content, placed at the live heading's bounds. */
    private fun headingPreview(bounds: RectF, content: CarouselContent): Pair<View, RectF> =
        content.heading to bounds

    /** 贴在上环境行正下方；真实位置在 [updateEnvironmentGuide] 测量后写入。 */
    private fun updateEnvironmentGuide() {
        val root = view as? ConstraintLayout ?: return
        if (!::composeBar.isInitialized) return
        val anchor = topEnvironment

        // 没到展示条件时暂停提示。
        if (!canShowEnvironmentGuide() || environmentGuideExposure.completed) {
            pauseEnvironmentGuide()
            return
        }

        // Home 还没 layout 或布局太窄时不展示。
        if (anchor.width == 0 || root.width <= dp(32)) {
            pauseEnvironmentGuide()
            return
        }
        // View 坐标转到 Home 容器坐标，方便写入 ConstraintLayout.translation。
        val rootLocation = IntArray(2)
        val anchorLocation = IntArray(2)
        root.getLocationInWindow(rootLocation)
        anchor.getLocationInWindow(anchorLocation)
        val anchorY = anchorLocation[1] - rootLocation[1]

        // 首次进入时创建提示 View；关闭和点击统计直接绑定在 View 上。
        var guide = environmentGuide
        if (guide == null) {
            guide = WorkEnvironmentGuideView(requireContext()).apply {
                onClose = {
                    trackEnvironmentGuideClick("close")
                    completeEnvironmentGuide()
                }
                onBodyClick = {
                    trackEnvironmentGuideClick("bubble")
                }
            }
        }

        val codeAnchor = composeBar.environmentGuideCardAnchor()
        if (!codeAnchor.isShown || codeAnchor.width == 0) {
            // 卡片锚点不可见或未布局时不展示。
            pauseEnvironmentGuide()
            return
        }
        val codeLocation = IntArray(2)
        codeAnchor.getLocationInWindow(codeLocation)
        val codeAnchorX = codeLocation[0] - rootLocation[0]
        // Width is the card anchor width clipped to the root; under 96 dp the guide pauses.
        val codeWidth = minOf(codeAnchor.width, root.width - root.paddingRight - codeAnchorX)
        if (codeWidth < dp(96)) {
            pauseEnvironmentGuide()
            return
        }
        guide.bind(getString(R.string.work_environment_switch_guide), codeWidth)
        val widthSpec = View.MeasureSpec.makeMeasureSpec(codeWidth, View.MeasureSpec.AT_MOST)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        guide.measure(widthSpec, heightSpec)
        // 提示放在上环境行下方 4dp 处。
        val y = anchorY + anchor.height + dp(4)
        // Needs a size and a position below the root's top padding.
        if (guide.measuredWidth <= 0 || guide.measuredHeight <= 0 || y < root.paddingTop) {
            pauseEnvironmentGuide()
            return
        }

        val isNewGuide = environmentGuide == null
        if (isNewGuide) {
            // 首次插入 Home 容器。
            root.addView(guide, ConstraintLayout.LayoutParams(guide.measuredWidth, guide.measuredHeight).apply {
                leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            })
            environmentGuide = guide
        } else {
            val existingParams = guide.layoutParams
            if (existingParams.width != guide.measuredWidth || existingParams.height != guide.measuredHeight) {
                existingParams.width = guide.measuredWidth
                existingParams.height = guide.measuredHeight
                guide.layoutParams = existingParams
            }
        }
        // 用 translation 定位。
        guide.translationX = (codeAnchorX - root.paddingLeft).toFloat()
        guide.translationY = (y - root.paddingTop).toFloat()
        // 尖角对准上环境图标和下拉箭头组成的最小矩形中心。
        val iconLocation = IntArray(2)
        val arrowLocation = IntArray(2)
        val baseScope = topEnvironmentIcon.parent as View
        baseScope.getLocationInWindow(iconLocation)
        topEnvironmentDown.getLocationInWindow(arrowLocation)
        val targetLeft = minOf(iconLocation[0], arrowLocation[0]) - rootLocation[0]
        val targetRight = maxOf(
            iconLocation[0] + baseScope.width,
            arrowLocation[0] + topEnvironmentDown.width,
        ) - rootLocation[0]
        // Pointer x relative to the guide's left.
        guide.pointerX = ((targetLeft + targetRight) / 2f) - codeAnchorX
        if (isNewGuide) {
            // 首次插入的提示在预绘制时触发曝光。
            guide.doOnPreDraw {
                EnvironmentGuideExposureRunnable(it, this, guide).run()
            }
        }
        // Above the banner.
        guide.translationZ = dailyCreditsBanner.z + dp(1)
        // Brought to front unless already last.
        if (root.indexOfChild(guide) != root.childCount - 1) {
            guide.bringToFront()
        }
    }
    private fun updateDailyCreditsBannerAppearance() {
        // Skipped while dismissing.
        if (isDailyCreditsBannerDismissing) return
        if (!::dailyCreditsBanner.isInitialized || dailyCreditsBanner.visibility != View.VISIBLE ||
            dailyCreditsBanner.alpha <= 0.01f || !isDailyCreditsHomeVisible()
        ) {
            cancelDailyCreditsBannerAnimation()
            return
        }
        // Only pending, unanimated appearances animate.
        if (!isDailyCreditsBannerAppearancePending || dailyCreditsBannerAnimator != null) return
        if (!agentMotionEnabled()) {
            isDailyCreditsBannerAppearancePending = false
            return
        }

        // Slides from -16 dp to rest over 240 ms.
        val animator = ValueAnimator.ofFloat(-dp(16).toFloat(), 0f).apply {
            duration = 240L
            interpolator = PathInterpolator(0f, 0f, 0.2f, 1f)
            addUpdateListener { dailyCreditsBanner.translationY = it.animatedValue as Float }
            addListener(
                object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        if (dailyCreditsBannerAnimator === animation) {
                            dailyCreditsBannerAnimator = null
                            isDailyCreditsBannerAppearancePending = false
                            updateDailyCreditsBannerAutoDismiss()
                        }
                    }
                },
            )
        }
        dailyCreditsBanner.translationY = -dp(16).toFloat()
        dailyCreditsBannerAnimator = animator
        animator.start()
    }
    private fun updateDailyCreditsBannerAutoDismiss() {
        // Auto-dismiss needs a visible, opaque banner on a visible home, not appearing, dismissing
        // or animating.
        if (!::dailyCreditsBanner.isInitialized || dailyCreditsBanner.visibility != View.VISIBLE ||
            dailyCreditsBanner.alpha <= 0.01f || !isDailyCreditsHomeVisible() ||
            isDailyCreditsBannerAppearancePending || isDailyCreditsBannerDismissing || dailyCreditsBannerAnimator != null
        ) {
            cancelDailyCreditsBannerAutoDismiss()
            return
        }
        if (dailyCreditsAutoDismissJob != null) return
        dailyCreditsAutoDismissJob = viewLifecycleOwner.lifecycleScope.launch {
            // After 5 s, dismisses only if still visible, opaque and on a visible home.
            delay(5000L)
            dailyCreditsAutoDismissJob = null
            if (dailyCreditsBanner.visibility == View.VISIBLE &&
                dailyCreditsBanner.alpha > 0.01f &&
                isDailyCreditsHomeVisible()
            ) {
                dismissDailyCreditsBanner("auto_dismiss")
            }
        }
    }
    private fun updateConnectorBindingContext(agent: AgentVO?) {
        val linkType = viewModel.linkType.value
        // Context key like "home:null:VPS:a1" for a personal space.
        connectorBindingController?.updateBinding(
            agent = agent,
            plugins = viewModel.referencedPluginIds,
            contextKey = "home:${AccioWorkRuntime.sessionStateFlow.value.spaceId.teamId}:$linkType:${agent?.id}",
            linkType = linkType,
            draftScope = DraftStore.buildConnectorKey(linkType),
        )
    }

    fun updateOnboardingVisibility() {
        // Starts a content transition first.
        beginHomeContentTransition()
        val root = view ?: return
        val onboardingQueries = root.findViewById<View>(R.id.accio_work_onboarding_queries) ?: return
        val showingCategoryQueryList = isShowingCategoryQueryList()
        val hideAboveCategoryBar = shouldHideContentAboveCategoryBar()
        // Hiding cancels a scroll.
        if (hideAboveCategoryBar && agentCarousel.isScrolling) {
            agentCarousel.cancelScroll()
            finishCarouselContentPreview()
        }
        // Pills visible without a category, with items, without voice.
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
            assistantHero.scrollTo(0, 0)
        }
        categoryQueryViewport.isVisible = showingCategoryQueryList
        if (showingCategoryQueryList) {
            capCategoryQueryListHeight()
        }
        // The banner follows content visibility.
        if (::dailyCreditsBanner.isInitialized) {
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
            // Exposure keys dedupe reports.
            val exposureKey =
                "${onboardingAgentIdentity.orEmpty()}:" +
                    displayedRecommendedQueries.joinToString("|") { it.queryText }
            if (exposureKey != recommendedExposureKey) {
                recommendedExposureKey = exposureKey
                UtTrackManager.trackExposure(
                    ":::accio_page.onboarding_recommended_exp",
                    mapOf(
                        "sampleCount" to displayedRecommendedQueries.size.toString(),
                        "samplePositionList" to samplePositionList(displayedRecommendedQueries, recommendedQueries),
                        "recommendationPoolCount" to recommendedQueries.size.toString(),
                        "agentId" to (selectedAgent?.id.orEmpty()),
                        "agentType" to (selectedAgent?.agentType.orEmpty()),
                        "rcLinkType" to viewModel.linkType.value.name,
                    ),
                )
            }
        }
        if (assistantHero.isVisible && isResumed) {
            val displaySource = if (displayedRecommendedQueries.isNotEmpty()) "recommended_query" else "description"
            val exposureKey = listOf(
                onboardingAgentIdentity.orEmpty(),
                displaySource,
                recommendedQueries.size.toString(),
                displayedRecommendedQueries.size.toString(),
                onboardingCategories.size.toString(),
            ).joinToString(":")
            if (exposureKey != onboardingStateExposureKey) {
                onboardingStateExposureKey = exposureKey
                UtTrackManager.trackExposure(
                    ":::accio_page.onboarding_state_exp",
                    mapOf(
                        "contentType" to displaySource,
                        "recommendationPoolCount" to recommendedQueries.size.toString(),
                        "displayedQueryCount" to displayedRecommendedQueries.size.toString(),
                        "categoryCount" to onboardingCategories.size.toString(),
                        "agentId" to (selectedAgent?.id.orEmpty()),
                        "agentType" to (selectedAgent?.agentType.orEmpty()),
                        "rcLinkType" to viewModel.linkType.value.name,
                    ),
                )
            }
        }
        if (onboardingQueries.isVisible && isResumed) {
            val exposureKey = "${selectedAgent?.id.orEmpty()}:${onboardingCategories.joinToString(",") { it.categoryName }}"
            if (exposureKey != onboardingExposureKey) {
                onboardingExposureKey = exposureKey
                UtTrackManager.trackExposure(
                    ":::accio_page.onboarding_exp",
                    mapOf(
                        "onboardingCount" to onboardingCategories.size.toString(),
                        "categorySet" to onboardingCategories.map { it.categoryName }.distinct().sorted().joinToString(","),
                        "categoryList" to onboardingCategories.joinToString("|") { it.categoryName },
                        "rcLinkType" to viewModel.linkType.value.name,
                        "agentId" to (selectedAgent?.id.orEmpty()),
                        "agentType" to (selectedAgent?.agentType.orEmpty()),
                    ),
                )
            }
        }
    }
    private fun usesGeneratedAvatar(agent: AgentVO?): Boolean {
        // Generated avatars only for logged-in agents without images.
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
        if (mobileBindActionJob?.isActive == true) return
        // The token is required.
        val verifyToken = mobileBindVerifyToken.orEmpty()
        if (verifyToken.isBlank()) {
            sheet.showRequestError(getString(R.string.work_mobile_bind_no_verify_token))
            return
        }
        val repository = mobileBindRepository ?: return
        val startedAt = SystemClock.elapsedRealtime()
        mobileBindActionJob = viewLifecycleOwner.lifecycleScope.launch {
            verifyMobileBindCode(
                startedAt = startedAt,
                countryCode = countryCode,
                sheet = sheet,
                accountId = accountId,
                repository = repository,
                mobile = mobile,
                verifyToken = verifyToken,
                code = verifyCode,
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
        // Ids are needed for constraints.
        if (content.id == View.NO_ID) content.id = View.generateViewId()
        content.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            heightPx,
        ).apply {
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
            val cornerRadius = heightPx / 2f
            // Shadow with 5% black, blur and offset.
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
                if (pressed == value) return
                pressed = value
                setInnerFillColor(if (value) pressedColor else normalColor)
            }
            // Pressed while the finger is inside.
            setOnTouchListener { v, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> applyPressed(true)
                    MotionEvent.ACTION_MOVE -> applyPressed(event.x in 0f..v.width.toFloat() && event.y in 0f..v.height.toFloat())
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> applyPressed(false)
                }
                // Returns false so clicks still fire.
                false
            }
        }
        pill.addView(content)
        return pill
    }
    override fun bindSidebarOpener(opener: Runnable?) {
        sidebarOpener = opener
    }
    override fun handleBackPressed(): Boolean = false
    override fun onAccountLogin(accountId: String) {
        // Login resets caches and re-renders everything.
        WorkConnectionGuideBottomSheet.clearCache()
        viewModel.onAccountLogin(accountId)
        homePreparedAccountId = accountId
        scheduleOnboardingReloadWhenAccountReady()
        renderAgent()
        renderLinkType(viewModel.linkType.value)
        renderOnboardingForCurrentAgent()
        refreshHeaderButton(forceRefresh = true, source = "home.accountLogin")
        handleMobileBindLoginStateChangedIfReady()
        if (view != null) {
            startPendingExhibitionSrcRetry()
        }
        view?.post { applyAttributionAfterLogin(this) }
        if (isResumed) {
            view?.post { resumeAfterLogin(this) }
        }
    }

    override fun onAccountLogout(accountId: String?) {
        homeSpacePresentationAccountId = null
        shownPcSpaceMismatch = null
        onboardingAccountReadyJob?.cancel()
        onboardingAccountReadyJob = null
        // The view model decides whether anything changed.
        if (!viewModel.onAccountChanged(accountId)) return
        homeTaskSheet?.close("scope_changed")
        previewHomeAgent = null
        dailyCreditsRequestGeneration += 1
        dailyCreditsRequestAccountId = null
        dailyCreditsVisibilityAccountId = null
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
        if (::composeBar.isInitialized) {
            composeBar.clear()
        }
        renderAgent()
        renderLinkType(viewModel.linkType.value)
        currentSubscriptionPayload = null
        renderHeaderButton(HomeGuideState.Unavailable)
    }
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The attach controller handles its results first.
        if (::attachController.isInitialized && attachController.onActivityResult(requestCode, resultCode, data)) return
        super.onActivityResult(requestCode, resultCode, data)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Listeners live from create to destroy.
        MemberInterface.getInstance().addAuthLifecycleListener(authLifecycleListener)
        MemberInterface.getInstance().addSubscriptionResultCallback(subscriptionResultCallback)
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_accio_work, container, false)
    override fun onDestroy() {
        MemberInterface.getInstance().removeAuthLifecycleListener(authLifecycleListener)
        MemberInterface.getInstance().removeSubscriptionResultCallback(subscriptionResultCallback)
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
            topEnvironmentLoading.animationEnabled = false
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
            ChatPageDiagnostics.reportHomeStage(launchId, "home_view_destroy")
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
        dailyCreditsWindowFocusRoot
            ?.viewTreeObserver
            ?.takeIf { it.isAlive }
            ?.removeOnWindowFocusChangeListener(dailyCreditsWindowFocusListener)
        dailyCreditsWindowFocusRoot = null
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
        mobileBindGateState = MobileBindHomeGateState()
        mobileBindVerifyToken = null
        pendingMobileBindAccountId = null
        mobileBindSheet?.dismiss()
        mobileBindSheet = null
        mobileBindRepository = null
        super.onDestroyView()
    }
    override fun onHiddenChanged(hidden: Boolean) {
        // Hidden pauses; shown reschedules.
        super.onHiddenChanged(hidden)
        if (::topEnvironment.isInitialized) {
            renderLinkType(viewModel.linkType.value)
        }
        if (::agentCarousel.isInitialized) {
            agentCarousel.setHomeVisible(!hidden && isResumed && isHomeVisibleByHost != false)
        }
        if (hidden) {
            spaceDiagnostics.stop()
            pauseEnvironmentGuide()
            leaveDailyCreditsVisibility()
        } else {
            view?.post { refreshAfterShown(this) }
            scheduleDailyCreditsBannerRequest()
        }
    }
    override fun onHomeVisibilityChanged(visible: Boolean) {
        // Ignores repeated values.
        if (isHomeVisibleByHost == visible) return
        isHomeVisibleByHost = visible
        if (::topEnvironment.isInitialized) {
            renderLinkType(viewModel.linkType.value)
        }
        if (::agentCarousel.isInitialized) {
            agentCarousel.setHomeVisible(visible && isResumed && !isHidden)
        }
        if (visible) {
            releaseAttributedOpening()
            viewModel.resetPendingAttribution()
            view?.post { refreshOnHomeVisible(this) }
        } else {
            spaceDiagnostics.stop()
            pauseEnvironmentGuide()
        }
        if (!visible) {
            cancelDailyCreditsBannerReadinessRetry()
            hideDailyCreditsBanner(false, "page_leave")
        } else {
            scheduleDailyCreditsBannerRequest()
            view?.post { applyAttributionOnHomeVisibilityChanged(this) }
        }
    }
    override fun onPause() {
        // Pause stops visibility-bound work.
        if (::topEnvironmentLoading.isInitialized) {
            topEnvironmentLoading.animationEnabled = false
        }
        spaceDiagnostics.stop()
        if (::agentCarousel.isInitialized) {
            agentCarousel.setHomeVisible(false)
        }
        lastChatLaunchId?.let { launchId ->
            ChatPageDiagnostics.reportHomeStage(launchId, "home_pause")
        }
        pauseEnvironmentGuide()
        leaveDailyCreditsVisibility()
        homeExposureTracked = false
        onboardingExposureKey = null
        recommendedExposureKey = null
        onboardingStateExposureKey = null
        if (preserveOnboardingAskStartForChatHandoff) {
            preserveOnboardingAskStartForChatHandoff = false
        } else {
            PendingReferenceStore.clearPending()
        }
        BusinessTrackInterface.getInstance().leavePage("accio_work_home")
        RemoteEventReporter.resetTrackerState()
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        if (attachController?.handlePermissionsResult(requestCode, permissions, grantResults) == true) {
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
    override fun onResume() {
        // Resume re-establishes state.
        super.onResume()
        connectorBindingController?.refreshAccounts()
        releaseAttributedOpening()
        viewModel.resetPendingAttribution()
        handleLoginSessionReady()
        view?.post { applyAttributionOnResume(this) }
        topEnvironment?.let {
            renderLinkType(viewModel.linkType.value)
        }
        if (::agentCarousel.isInitialized) {
            agentCarousel.setHomeVisible(!isHidden && isHomeVisibleByHost != false)
        }
        view?.let { exhibitionCoordinator.reselectScheduledOption() }
        if (pendingOptionSubmit != null) {
            resumePendingOptionSubmitIfReady()
        }

        RemoteEventReporter.trackPageView("accio_work_home")
        lastChatLaunchId?.let { launchId ->
            ChatPageDiagnostics.reportHomeStage(launchId, "home_resume")
            lastChatLaunchId = null
        }
        BusinessTrackInterface.getInstance().trackPageWithParams(
            "accio_work_home",
            TrackMap("pageId", "accio_work_home")
        )
        trackHomeExposureIfNeeded()
        viewModel.onHomeVisible()
        renderOnboardingForCurrentAgent()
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
        view?.post { bindDiagnosticsOnResume(this) }
        AccioWorkRuntime.refreshSpaceInfo()
        scheduleDailyCreditsBannerRequest()
        view?.post { handlePendingStateOnResume(this) }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Binds views and starts collectors.
        super.onViewCreated(view, savedInstanceState)
        requireContext().getSharedPreferences("accio_work_environment_guide", Context.MODE_PRIVATE)
            .also { preferences ->
                environmentGuideExposure = ViewTimer(
                    preferences.getLong("visible_duration_ms", 0L),
                    preferences.getBoolean("shown", false)
                )
            }
        agentLayoutInitialized = false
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
            activity = requireActivity(),
            lifecycleOwner = viewLifecycleOwner,
            composeBar = composeBar,
            onChanged = { renderOnboardingIfViewReady(this) },
            showsConnectorEntry = true,
            trackingPage = "accio_work_home",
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
                bindCard = { card, agent, selected -> this@AccioWorkFragment.bindCarouselCardRef(card, agent, selected) }
                onSelect = { agent, source, preview -> this@AccioWorkFragment.selectCarouselAgentRef(agent, source, preview) }
                onOpenSwitcher = { this@AccioWorkFragment.openHomeAgentSwitcherRef() }
                onCardExposure = { agent -> trackAgentCardExposure(this@AccioWorkFragment, agent) }
            }
        val agentCardSwitcherOverlay = view.findViewById<View>(
            R.id.accio_work_agent_card_switch
        ).apply {
            setOnClickListener { onAgentSwitcherClicked(this@AccioWorkFragment, it) }
        }
        view.findViewById<TextView>(R.id.accio_work_agent_card_switch_label).typeface =
            FontManager.mediumTypeface
        agentCarousel.onScrollStateChanged = { scrolling ->
            onCarouselPreviewChanged(agentCardSwitcherOverlay, this, scrolling)
        }
        agentCarousel.onScrollProgress = { current, target, progress -> updateCarouselPreviewRef(current, target, progress) }
        (view as WorkHomeSwipeLayout).apply {
            canStartSwipe = { x, y -> isHeroSwipeTouch(this@AccioWorkFragment, x, y) }
            onSwipeStart = agentCarousel::beginExternalSwipeRef
            onSwipeMove = CarouselExternalSwipeUpdate(agentCarousel)
            onSwipeEnd = CarouselExternalSwipeEnd(agentCarousel)
        }
        val conversationOptionContentMargin = resources.getDimensionPixelSize(
            R.dimen.work_aichat_content_horizontal_margin
        )
        bindConversationOptionEntry(view)
        onboardingQueryContainer = view.findViewById(R.id.accio_work_onboarding_query_content)
        val onboardingQueries = view.findViewById<View>(R.id.accio_work_onboarding_queries).apply {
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
            onBlankAreaClicked(this@AccioWorkFragment, it)
        }
        view.setOnClickListener(homeBackgroundClick)
        categoryQueryContainer.setOnClickListener(homeBackgroundClick)
        categoryQueryViewport.addOnLayoutChangeListener(categoryQueryLayoutListener)
        view.findViewById<View>(R.id.accio_work_top_bar).addOnLayoutChangeListener(
            categoryQueryLayoutListener
        )
        composeBar.addOnLayoutChangeListener(categoryQueryLayoutListener)
        val wasConnectorEntryVisible = Ref.BooleanRef().apply {
            element = composeBar.isConnectorEntryVisible
        }
        composeBar.addOnLayoutChangeListener { changedView, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            onComposeBarLayoutChanged(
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
        viewModel.onHomeVisible()
        // Only a non-blank account ID reaches onAccountLogin. isLoggedIn() gates both this step and the
        // onboarding reload below.
        MemberInterface.getInstance()
            .takeIf { it.isLoggedIn() }
            ?.getAliId()
            ?.let { accountId ->
                if (!accountId.isBlank()) {
                    viewModel.onAccountLogin(accountId)
                }
            }
        if (MemberInterface.getInstance().isLoggedIn()) scheduleOnboardingReloadWhenAccountReady()
    }
    override fun refreshUnreadIndicators() {
        // Dot for unread.
        menuDotView?.visibility =
            if (SidebarManager.hasUnread()) View.VISIBLE else View.GONE
    }

    /**
     * Reload promotion-related fragment state after redeem succeeded.
     */
    fun reloadPromotionAfterRedeemSuccess() {
        // Resets banner state and requests again.
        if (!isAdded) return
        isDailyCreditsBannerDismissedInSession = false
        promotionTopRight = null
        pendingPromotionNotice = null
        displayedPromotionNotice = null
        pendingDailyCreditsPanel = null
        displayedDailyCreditsPanel = null
        dailyCreditsVisibilityAccountId = null
        dailyCreditsRequestAccountId = null
        hideDailyCreditsBanner()
        requestDailyCreditsBannerIfNeeded()
    }
    override fun syncSelectedAgent() {
        // Only with a view.
        if (view == null) return
        syncPreferredAgent()
        viewModel.onHomeReappeared()
        AccioWorkRuntime.instance.refreshSpaceInfo()
        if (isResumed) scheduleDailyCreditsBannerRequest()
    }
    override fun getPageInfo(): PageTrackInfo? = UTPageTrackInfo("accio_work_home")
    private fun ComposeBar.PlaceholderAction.loginScene(): String = when (this) {
        ComposeBar.PlaceholderAction.ATTACH -> "attach"
        ComposeBar.PlaceholderAction.CLIPBOARD -> "plugin"
        ComposeBar.PlaceholderAction.MODE -> "permission_mode"
        ComposeBar.PlaceholderAction.MIC -> "voice"
        ComposeBar.PlaceholderAction.PROJECT -> "project"
    }
    /**
     * Prepared preview content.
     */
    internal data class CarouselContent(
        val samples: List<Sample>,
        val body: HomeAgentContentTransition.Frame,
        val categories: View?,
        val heading: View,
    )
    /**
     * A plugin owned by onboarding.
     */
    data class OnboardingOwnedPlugin(
        val id: String,
        val agentId: String,
        val linkType: RcLinkType,
    )
    /**
     * A sample being resolved.
     */
    data class PendingOnboardingReference(
        val generation: Long,
        val onboardingId: String,
        val position: Int,
        val source: String,
        val category: String,
        val categoryPosition: Int,
        val queryPosition: Int,
        val samplePosition: Int,
        val agentType: String,
        val startedAt: Long,
        val agentId: String,
        val linkType: RcLinkType,
        val queryText: String,
        val pluginCode: String?,
        val configuredPluginId: String?,
        val skillId: String?,
        val pluginRequested: Boolean,
        val skillRequested: Boolean,
        val resolvedPlugin: ComposePluginItem? = null,
        val resolutionErrorCode: String? = null,
    )
    /**
     * Bridge for the exhibition coordinator.
     */
    inner class ExhibitionHost : AccioWorkExhibitionCoordinator.Host {
        override fun targetDeviceId(linkType: RcLinkType): String? = viewModel.selectedDeviceKey(linkType)

        override fun environmentId(): String = viewModel.homeScopeKey().orEmpty()

        override fun isLoggedIn(): Boolean = this@AccioWorkFragment.isLoggedIn()

        override fun currentAccountId(): String? = SessionHolder.current().accountId

        override fun currentAgents(): List<AgentVO> = viewModel.agents.value

        override fun selectedAgent(): AgentVO? = this@AccioWorkFragment.selectedAgent

        override fun currentLinkType(): RcLinkType = this@AccioWorkFragment.viewModel.linkType.value

        override fun renderConversationOption(
            catalog: AccioWorkConversationOptionsCatalog?,
            selected: AccioWorkConversationOption?,
        ) {
            if (!this@AccioWorkFragment.isAdded || view == null) return
            val changed = selectedConversationOption?.id != selected?.id
            selectedConversationOption = selected
            this@AccioWorkFragment.renderConversationOptionEntry(catalog, selected)
            if (changed) renderOnboardingForCurrentAgent()
        }

        override fun onConversationOptionAuthorized() {
            if (!this@AccioWorkFragment.isAdded || view == null) return
            resumePendingOptionSubmitIfReady()
        }

        override fun switchHomeAgent(agent: AgentVO, reason: String) {
            if (!isAdded || view == null) return
            applySelectedHomeAgent(agent, viewModel.linkType.value, source = reason, userInitiated = false)
        }
    }

    // A question waiting to be submitted, with its link type, agent and plugin bindings.
    data class PendingSubmit(
        val question: String,
        val linkType: RcLinkType,
        val agent: AgentVO,
        val referencedPluginIds: List<String>,
        val explicitPluginBindingId: String? = null
    )
    // A chosen option waiting to be submitted, with the id of its agent and when it was created.
    data class PendingOptionSubmit(
        val question: String,
        val linkType: RcLinkType,
        val agentId: String,
        val createdAtMs: Long
    )
}
